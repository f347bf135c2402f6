/*
 * Looks up the pair at an index and derives its row key from it.
 */
package com.alsafen.parental.ui

internal class PairItemKey(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
