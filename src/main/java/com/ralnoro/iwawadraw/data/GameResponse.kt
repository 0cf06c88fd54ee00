/*
 * Carries one app list and its AppBean items; only title is reassignable.
 */
package com.ralnoro.iwawadraw.data

data class GameResponse(
    val id: String, val channelId: String, val applistId: String, var title: String,
    val description: String, val thumbnail: String, val itemTotal: Int, val applistItems: List<AppBean>
)
