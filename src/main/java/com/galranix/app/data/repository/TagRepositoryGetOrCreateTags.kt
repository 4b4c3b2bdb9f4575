package com.galranix.app.data.repository

import com.galranix.app.data.entity.TagEntity

internal suspend fun TagRepository.getOrCreateTags(
    tagNames: List<String>,
    color: String,
    isPreset: Boolean
): List<TagEntity> {
    val result = mutableListOf<TagEntity>()
    tagNames.forEach { name ->
        val trimmedName = name.trim()
        // Blank or whitespace-only names are skipped, so the result can be shorter than tagNames.
        if (trimmedName.isNotEmpty()) {
            val tag = getOrCreateTag(trimmedName, color, isPreset)
            result.add(tag)
        }
    }
    triggerAutoSync()
    return result
}
