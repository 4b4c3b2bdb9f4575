/*
 * A tag-only search query; isEmpty is true when no tags are given.
 */
package com.galranix.app.data.model

// 搜索数据类 - 仅支持按标签搜索
data class SearchQuery(val tags: List<String> = emptyList()) {
    val isEmpty: Boolean
        get() = tags.isEmpty()
}
