/*
 * Turns a comma-separated tag string, full-width commas included, into a trimmed, duplicate-free
 * list, and joins tags back with commas.
 */
package com.galranix.app.utils

object TagParser {
    fun parseTags(tagString: String?): List<String> {
        if (tagString.isNullOrBlank()) return emptyList()
        return tagString.replace("，", ",")
            .split(",")
            .map { it.trim() }
            .filter { it.isNotEmpty() }
            .distinct()
    }

    fun joinTags(tags: List<String>): String {
        return tags.joinToString(",")
    }
}
