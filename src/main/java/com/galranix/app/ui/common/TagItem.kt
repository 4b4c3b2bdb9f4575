/*
 * Pairs an id and name with a TagType, which defaults to NORMAL when omitted.
 */
package com.galranix.app.ui.common

/**
 * Being a data class, two items are equal only when id, name and type all match.
 */
data class TagItem(val id: String, val name: String, val type: TagType = TagType.NORMAL)
