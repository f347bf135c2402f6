/*
 * Captures one child and the sheet states as a no-argument function, so a row can pass it as a
 * click handler that calls openDetail.
 */
package com.alsafen.parental.ui

import androidx.compose.runtime.MutableState
import com.alsafen.parental.data.ChildDto

internal class OpenDetailAction(
    private val c: ChildDto,
    private val sheetAdd: MutableState<Boolean>,
    private val detailChild: MutableState<ChildDto?>,
    private val showSheet: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        openDetail(sheetAdd, detailChild, showSheet, c)
    }
}
