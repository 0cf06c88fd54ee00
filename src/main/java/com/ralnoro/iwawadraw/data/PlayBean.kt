/*
 * Room row in draw_play keyed by id, also Serializable.
 */
package com.ralnoro.iwawadraw.data

import androidx.room.Entity
import androidx.room.PrimaryKey
import java.io.Serializable

/**
 * Only time and lang are reassignable; lang may be null.
 */
@Entity(tableName = "draw_play")
data class PlayBean(@PrimaryKey val id: String, val applistId: String, val appId: String, val packageName: String, val title: String, val icon: String, val screenOrientation: String, val accountAuth: String, var time: Long,var lang: String?):
    Serializable{
}
