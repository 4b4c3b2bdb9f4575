/*
 * Orders pairs by their first string parsed as an integer, largest first, so "2021" sorts before
 * "2019"; a non-numeric first string throws NumberFormatException.
 */
package com.galranix.app.ui.tags.component

import kotlin.comparisons.compareValues

class YearDescendingComparator<T> : Comparator<Pair<String, T>> {
    override fun compare(a: Pair<String, T>, b: Pair<String, T>): Int {
        return compareValues(
            b.first.toInt(),
            a.first.toInt()
        )
    }
}
