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
     * Reading and writing use the same pattern in the device's default locale, so output parses
     * back.
     */
    private val dateFormat: SimpleDateFormat =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())

    @Throws(ParseException::class)
    @FromJson
    fun fromJson(date: String?): Date? {
        // Null maps to null, but malformed text throws ParseException instead.
        return if (date != null) dateFormat.parse(date) else null
    }

    @ToJson
    fun toJson(date: Date?): String? {
        return if (date != null) dateFormat.format(date) else null
    }
}
