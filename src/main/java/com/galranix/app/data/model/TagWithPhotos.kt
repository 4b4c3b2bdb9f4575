/*
 * Groups the ImportedFile records listed under one tag name.
 */
package com.galranix.app.data.model

import com.galranix.app.data.entity.ImportedFile

data class TagWithPhotos(val tagName: String, val photos: List<ImportedFile>)
