/*
 * Key function that ignores its item and always returns null.
 */
package com.galranix.app.ui.tags.component

object ItemsNullKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }
}
