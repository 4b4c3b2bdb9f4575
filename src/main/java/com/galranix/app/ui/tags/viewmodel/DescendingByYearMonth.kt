/*
 * Sorts TimeSectionWithPhotos sections so that the highest yearMonth comes first.
 */
package com.galranix.app.ui.tags.viewmodel

import com.galranix.app.data.model.TimeSectionWithPhotos

import java.util.Comparator

// 按年月降序排序
class DescendingByYearMonth<T> : Comparator<T> {
    /**
     * Reversed arguments to compareValues make a larger yearMonth compare as smaller, so it sorts
     * earlier.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as TimeSectionWithPhotos).yearMonth, (a as TimeSectionWithPhotos).yearMonth)
}
