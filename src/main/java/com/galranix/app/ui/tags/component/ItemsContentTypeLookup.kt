/*
 * Maps a list index to the content-type function's result for the item at that index.
 */
package com.galranix.app.ui.tags.component

class ItemsContentTypeLookup(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<*>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
