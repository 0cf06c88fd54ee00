package com.ralnoro.iwawadraw.utils

import com.squareup.moshi.FromJson
import com.squareup.moshi.ToJson
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Desc    : 时间格式转换
 */
class DateAdapter {
    /**
     * Reading and writing use the same pattern with ASCII digits (Locale.US), so output parses
     * back. The formatter is not thread-safe: both methods are synchronized.
     */
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)

    @Throws(ParseException::class)
    @FromJson
    @Synchronized
    fun fromJson(date: String?): Date? {
        // Null maps to null, but malformed text throws ParseException instead.
        return if (date != null) dateFormat.parse(date) else null
    }

    @ToJson
    @Synchronized
    fun toJson(date: Date?): String? {
        return if (date != null) dateFormat.format(date) else null
    }
}
