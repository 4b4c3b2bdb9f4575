/*
 * Chooses how several selected tags are combined when searching.
 */
package com.galranix.app.ui.tags.component

enum class SearchMode {
    OR,  // 搜索包含任一标签
    AND  // 搜索包含全部标签
}
