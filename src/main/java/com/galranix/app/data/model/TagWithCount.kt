/*
 * A tag row with its id, name, file count and update time.
 */
package com.galranix.app.data.model

data class TagWithCount(val id: Long, val name: String, val fileCount: Int, val updatedAt: Long)
