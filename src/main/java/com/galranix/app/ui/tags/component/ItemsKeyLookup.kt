/*
 * Turns an index into the key function's result for the list item at that position.
 */
package com.galranix.app.ui.tags.component

class ItemsKeyLookup(private val key: (item: Any?) -> Any, private val items: List<*>) :
    Function1<Int, Any
            > {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
