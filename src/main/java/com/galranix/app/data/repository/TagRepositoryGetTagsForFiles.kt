package com.galranix.app.data.repository

internal suspend fun TagRepository.getTagsForFiles(fileHashes: List<String>): Map<String, List<String>> {
    val result = mutableMapOf<String, List<String>>()

    fileHashes.forEach { hash ->
        val tagIds = fileTagDao.getTagIdsForFile(hash)
        val tags = getTagsByIds(tagIds)
        // Every hash gets an entry, even an empty list; repeated hashes overwrite it.
        result[hash] = tags.map { it.name }
    }

    return result
}
