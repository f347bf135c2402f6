/*
 * Builds each row key from both its index and its label string.
 */
package com.alsafen.parental.ui

internal class IndexedItemKey(
    private val key: (Int, String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
