package com.alsafen.parental.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.alsafen.parental.data.ChildDto

// One child card in the parent home list; tapping it opens the detail sheet for that child.
@Composable
internal fun LazyItemScope.ParentHomeItem(
    items: List<ChildDto>,
    index: Int,
    sheetAdd: MutableState<Boolean>,
    detailChild: MutableState<ChildDto?>,
    showSheet: MutableState<Boolean>,
) {
    // Throws if index is outside items.
    val c = items[index]
    // The click handler is only rebuilt when the child changes.
    val onClick = remember(c) { OpenDetailAction(c, sheetAdd, detailChild, showSheet) }
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
    ) {
        Text(c.name, modifier = Modifier.padding(16.dp))
    }
}
