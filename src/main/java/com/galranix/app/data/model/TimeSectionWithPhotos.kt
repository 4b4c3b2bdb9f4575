package com.galranix.app.data.model

import com.galranix.app.data.entity.ImportedFile

// 时间分组数据类 - 一个月一组
data class TimeSectionWithPhotos(val yearMonth: String, val photos: List<ImportedFile>)
