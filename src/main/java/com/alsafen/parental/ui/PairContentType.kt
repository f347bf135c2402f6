/*
 * Maps an index to a content type by applying the function to that pair.
 */
package com.alsafen.parental.ui

internal class PairContentType(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
