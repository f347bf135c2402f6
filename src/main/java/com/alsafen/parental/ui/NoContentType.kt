package com.alsafen.parental.ui

internal object NoItemKey : (Any?) -> Any? {
    /**
     * Returns null for every item, so the lazy list keys rows by position and row state follows
     * the slot, not the item.
     */
    override fun invoke(item: Any?): Any? = null
}
