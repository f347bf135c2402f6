package com.alsafen.parental.ui

internal class IndexedNoContentType(
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Only touches the item; there is no content type.
        items[index]
        // A null content type puts every row in one reuse group.
        return null
    }
}
