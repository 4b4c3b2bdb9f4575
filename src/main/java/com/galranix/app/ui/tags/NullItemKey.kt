package com.galranix.app.ui.tags

/** Returns null for any item. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Every item gets the same null key, so keys never tell items apart.
     */
    override fun invoke(item: Any?): Any? = null
}
