/*
 * Turns epoch-millisecond timestamps into Chinese date labels at year, year-month, year-month-day
 * or month-day precision. Each tag helper just calls format with a fixed DateFormat, so getTimeTag
 * and getYearMonthTag give identical output.
 */
package com.galranix.app.ui.common

import java.util.Calendar

/**
 * 日期格式化工具类
 * 用于提供一致的日期显示
 */
object DateFormatter {
    /**
     * 日期格式类型
     */
    enum class DateFormat {
        YEAR,
        YEAR_MONTH,
        YEAR_MONTH_DAY,
        MONTH_DAY
    }

    fun format(timestamp: Long, format: DateFormat = DateFormat.YEAR_MONTH_DAY): String {
        // Calendar.getInstance uses the device's default time zone, so a timestamp near midnight
        // can fall on different days on different devices.
        val calendar = Calendar.getInstance().apply {
            timeInMillis = timestamp
        }

        val year = calendar.get(Calendar.YEAR)
        // Calendar.MONTH is zero-based, hence the +1. Numbers are not zero-padded, so March 5
        // gives "3月5日".
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)

        return when (format) {
            DateFormat.YEAR -> "${year}年"
            DateFormat.YEAR_MONTH -> "${year}年${month}月"
            DateFormat.YEAR_MONTH_DAY -> "${year}年${month}月${day}日"
            DateFormat.MONTH_DAY -> "${month}月${day}日"
        }
    }

    fun getTimeTag(timestamp: Long): String {
        return format(timestamp, DateFormat.YEAR_MONTH)
    }

    fun getYearTag(timestamp: Long): String {
        return format(timestamp, DateFormat.YEAR)
    }

    fun getYearMonthTag(timestamp: Long): String {
        return format(timestamp, DateFormat.YEAR_MONTH)
    }

    fun getYearMonthDayTag(timestamp: Long): String {
        return format(timestamp, DateFormat.YEAR_MONTH_DAY)
    }

    fun getMonthDayTag(timestamp: Long): String {
        return format(timestamp, DateFormat.MONTH_DAY)
    }
}
