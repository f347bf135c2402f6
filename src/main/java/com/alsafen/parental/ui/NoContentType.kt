package com.alsafen.parental.ui

internal object NoContentType : (Any?) -> Any? {
    /**
     * Returns null for every item, so all rows share one content type and one reuse group.
     */
    override fun invoke(item: Any?): Any? = null
}
