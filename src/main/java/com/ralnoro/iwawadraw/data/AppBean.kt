/*
 * Room entity for table category_item, one row per string id, also Serializable through java.io.
 */
package com.ralnoro.iwawadraw.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Only lang and page can change after construction; page becomes 1 when the caller omits it.
 */
@Entity(tableName = "category_item")
data class AppBean(@PrimaryKey val id: String,
                   val applistId: String, val appId: String, val packageName: String, val title: String,
                   val icon: String, val screenOrientation: String,
                   val accountAuth: String,
                   var lang: String?,
                   var page: Int = 1) : Serializable
