/*
 * Sorts ImportedFile items by takenTime, with the latest shot first.
 */
package com.galranix.app.ui.tags.viewmodel

import com.galranix.app.data.entity.ImportedFile

import java.util.Comparator

// 按拍摄时间降序排序
class DescendingByTakenTime<T> : Comparator<T> {
    /**
     * Swapping a and b makes a larger takenTime sort earlier, and elements must be ImportedFile.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ImportedFile).takenTime, (a as ImportedFile).takenTime)
}
