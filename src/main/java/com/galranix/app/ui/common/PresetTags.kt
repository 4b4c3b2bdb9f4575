/*
 * Holds the fixed preset tag names and answers membership checks against them.
 */
package com.galranix.app.ui.common

/**
 * 预设标签管理
 */
object PresetTags {
    private val presetTagNames = setOf("隐私")

    fun isPresetTagName(name: String): Boolean = presetTagNames.contains(name)
}
