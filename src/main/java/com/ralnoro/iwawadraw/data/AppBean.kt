package com.ralnoro.iwawadraw.data

import java.io.Serializable

/**
 * Page defaults to 1; changing lang or page alters equals and hashCode, so avoid mutating while
 * hashed.
 */
data class AppBean(val id: String,
                   val applistId: String, val appId: String, val packageName: String, val title: String,
                   val icon: String, val screenOrientation: String,
                   val accountAuth: String,
                   var lang: String?,
                   var page: Int = 1) : Serializable
