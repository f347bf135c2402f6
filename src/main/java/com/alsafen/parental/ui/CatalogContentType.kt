/*
 * Maps an index to a content type by applying the supplied function to that catalog entry.
 */
package com.alsafen.parental.ui

import com.alsafen.parental.data.BlockedServiceCatalogDto

internal class CatalogContentType(
    private val contentType: (BlockedServiceCatalogDto) -> Any?,
    private val items: List<BlockedServiceCatalogDto>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
