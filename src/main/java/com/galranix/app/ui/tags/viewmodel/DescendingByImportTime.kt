/*
 * Sorts ImportedFile items by createdAt, with the newest first.
 */
package com.galranix.app.ui.tags.viewmodel

import com.galranix.app.data.entity.ImportedFile

import java.util.Comparator

// 按导入时间降序排序
class DescendingByImportTime<T> : Comparator<T> {
    /**
     * Passing b before a reverses ascending order, and every element must be an ImportedFile.
     */
    override fun compare(a: T, b: T): Int =
        compareValues((b as ImportedFile).createdAt, (a as ImportedFile).createdAt)
}
