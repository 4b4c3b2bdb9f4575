/*
 * Provides Room type converters that store a Date either as epoch milliseconds or as a yyyy-MM-dd
 * string, and a List<String> as one comma-joined string.
 */
package com.galranix.app.data.database

import androidx.room.TypeConverter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Converters {
    /**
     * Uses the default locale and time zone, so a parsed date is midnight local time.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())

    @TypeConverter
    fun fromTimestamp(value: Long?): Date? {
        return value?.let { Date(it) }
    }

    @TypeConverter
    fun dateToTimestamp(date: Date?): Long? {
        return date?.time
    }

    @TypeConverter
    fun fromStringList(value: String?): List<String>? {
        // Empty pieces are dropped, so "" reads back as an empty list.
        return value?.split(",")?.filter { it.isNotEmpty() }
    }

    @TypeConverter
    fun fromListString(list: List<String>?): String? {
        return list?.joinToString(",")
    }

    @TypeConverter
    fun fromDateToString(date: Date?): String? {
        return date?.let { dateFormat.format(it) }
    }

    @TypeConverter
    fun fromStringToDate(dateString: String?): Date? {
        // SimpleDateFormat.parse throws ParseException on text it cannot read.
        return dateString?.let { dateFormat.parse(it) }
    }
}
