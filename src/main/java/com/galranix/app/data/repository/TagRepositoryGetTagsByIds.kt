package com.galranix.app.data.repository

import com.galranix.app.data.entity.TagEntity

internal suspend fun TagRepository.getTagsByIds(tagIds: List<Long>): List<TagEntity> {
    // Empty input returns early without querying the DAO.
    if (tagIds.isEmpty()) return emptyList()
    return tagDao.getTagsByIds(tagIds)
}
