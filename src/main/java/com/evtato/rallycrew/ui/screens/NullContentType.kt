package com.evtato.rallycrew.ui.screens

// Default content type for list items: none
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returns null for every item, so all items share one type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
