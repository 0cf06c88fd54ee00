/*
 * Room entity for table category_title, one row per string id.
 */
package com.ralnoro.iwawadraw.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Unlike AppBean it is not Serializable; title and lang are its only mutable fields, and lang may
 * be null.
 */
@Entity(tableName = "category_title")
data class AppListBean(@PrimaryKey val id: String,
                       val channelId: String,
                       val applistId: String,
                       var title: String,
                       val description: String,
                       val thumbnail: String,
                       var lang: String?)
