package com.galranix.app.ui.tags.viewmodel

import com.galranix.app.data.getPhotosByMonthDay
import com.galranix.app.data.getPhotosByTag
import com.galranix.app.data.getPhotosByTime
import com.galranix.app.data.getPhotosByYear
import com.galranix.app.data.getPhotosByYearMonthDay
import com.galranix.app.data.getUntaggedPhotos
import com.galranix.app.utils.DebugLogger
import kotlinx.coroutines.flow.update

internal suspend fun TagsViewModel.runSearch(query: String) {
        DebugLogger.log("TagsViewModel", "执行搜索: $query")

        // 更新 UI 状态
        _uiState.update { it.copy(mode = DataMode.SEARCH, query = query, isLoading = true) }

        try {
            val photos =
                when {
                    // Exact match, checked before the prefix cases, so the bare word "untagged"
                    // never falls through to a plain tag lookup.
                    query == "untagged" -> getUntaggedPhotos(getApplication())
                    query.startsWith("tag:") -> {
                        val tagPart = query.removePrefix("tag:")
                        DebugLogger.log("TagsViewModel", "标签搜索(tag前缀): tagPart=$tagPart")
                        // The tag 无标签 maps to untagged photos instead of a tag lookup.
                        if (tagPart == "无标签") {
                            getUntaggedPhotos(getApplication())
                        } else if (tagPart.contains(",")) {
                            // Pieces are trimmed and unioned (a photo matching any tag counts); an
                            // empty piece from "a,,b" is still passed on as a tag.
                            val tags = tagPart.split(",").map { it.trim() }
                            // distinct() drops photos found under several tags, such as one tagged
                            // both "a" and "b" for "a,b".
                            tags.flatMap { tag ->
                                if (tag == "无标签") {
                                    getUntaggedPhotos(getApplication())
                                } else {
                                    getPhotosByTag(getApplication(), tag)
                                }
                            }.distinct()
                        } else {
                            getPhotosByTag(getApplication(), tagPart)
                        }
                    }
                    query.startsWith("time:") -> {
                        val yearMonth = query.removePrefix("time:")
                        DebugLogger.log("TagsViewModel", "时间搜索(time前缀): yearMonth=$yearMonth")
                        getPhotosByTime(getApplication(), yearMonth)
                    }
                    query.startsWith("year_month:") -> {
                        val yearMonth = query.removePrefix("year_month:")
                        DebugLogger.log("TagsViewModel", "时间搜索(year_month前缀): yearMonth=$yearMonth")
                        getPhotosByTime(getApplication(), yearMonth)
                    }
                    query.startsWith("year:") -> {
                        val yearStr = query.removePrefix("year:")
                        // find() also matches inside longer text: "year:2023年" gives 2023. A value
                        // with no match yields an empty list, not an error.
                        val yearMatch = Regex("(\\d{4})年").find(yearStr)
                        val year = yearMatch?.groupValues?.get(1)?.toIntOrNull()
                        if (year != null) {
                            getPhotosByYear(getApplication(), year)
                        } else {
                            emptyList()
                        }
                    }
                    query.startsWith("day:") -> {
                        val dateStr = query.removePrefix("day:")
                        // "2023年5月7日" gives 2023, 5, 7. The digit-count limits keep toInt() from
                        // overflowing, but month and day ranges are not checked.
                        val dateMatch = Regex("(\\d{4})年(\\d{1,2})月(\\d{1,2})日").find(dateStr)
                        if (dateMatch != null) {
                            val year = dateMatch.groupValues[1].toInt()
                            val month = dateMatch.groupValues[2].toInt()
                            val day = dateMatch.groupValues[3].toInt()
                            getPhotosByYearMonthDay(getApplication(), year, month, day)
                        } else {
                            emptyList()
                        }
                    }
                    query.startsWith("month_day:") -> {
                        val monthDayStr = query.removePrefix("month_day:")
                        val monthDayMatch = Regex("(\\d{1,2})月(\\d{1,2})日").find(monthDayStr)
                        if (monthDayMatch != null) {
                            val month = monthDayMatch.groupValues[1].toInt()
                            val day = monthDayMatch.groupValues[2].toInt()
                            getPhotosByMonthDay(getApplication(), month, day)
                        } else {
                            emptyList()
                        }
                    }
                    else -> {
                        // 直接标签搜索（无前缀）
                        DebugLogger.log("TagsViewModel", "直接标签搜索: query=$query")
                        if (query == "无标签") {
                            getUntaggedPhotos(getApplication())
                        } else if (query.contains(",")) {
                            val tags = query.split(",").map { it.trim() }
                            DebugLogger.log("TagsViewModel", "多标签搜索(无前缀): tags=$tags")
                            tags.flatMap { tag ->
                                if (tag == "无标签") {
                                    getUntaggedPhotos(getApplication())
                                } else {
                                    getPhotosByTag(getApplication(), tag)
                                }
                            }.distinct()
                        } else {
                            getPhotosByTag(getApplication(), query)
                        }
                    }
                }

            // Newest first, whichever branch produced the list.
            val sortedPhotos = photos.sortedByDescending { it.dateTaken }
            _uiState.update {
                it.copy(
                    results = sortedPhotos,
                    isLoading = false,
                )
            }

            DebugLogger.log(
                "TagsViewModel",
                "搜索完成，找到 ${sortedPhotos.size} 张照片",
            )
        } catch (e: Exception) {
            DebugLogger.log("TagsViewModel", "搜索失败: ${e.message}")
            // Only the loading flag is cleared here, so results from the previous search stay in
            // the state beside the new query.
            _uiState.update { it.copy(isLoading = false) }
        }
    }
