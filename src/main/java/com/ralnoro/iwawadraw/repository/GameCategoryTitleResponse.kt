/*
 * Same shape as GameCategoryResponse, but the page holds AppListBean items, and @Keep stops
 * shrinking or renaming.
 */
package com.ralnoro.iwawadraw.repository

import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PaginationBean
import androidx.annotation.Keep

@Keep
data class GameCategoryTitleResponse(
    val items: List<AppListBean>,
    val pagination: PaginationBean
)
