package com.ralnoro.iwawadraw.data

/**
 * Not Serializable, unlike AppBean; mutating title or lang changes equals and hashCode.
 */
data class AppListBean(val id: String,
                       val channelId: String,
                       val applistId: String,
                       var title: String,
                       val description: String,
                       val thumbnail: String,
                       var lang: String?)
