package com.galranix.app.ui.tags

/** Extracts the key for the item at the given index from a pre-built items list. */
class ItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {

    override fun invoke(index: Int): Any {
        // index must lie within items; an index outside it throws IndexOutOfBoundsException.
        return key(items[index])
    }
}
