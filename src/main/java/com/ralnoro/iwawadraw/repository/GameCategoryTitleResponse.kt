package com.ralnoro.iwawadraw.repository

import com.ralnoro.iwawadraw.data.AppListBean
import com.ralnoro.iwawadraw.data.PaginationBean
import d.a_2

/**
 * Holds one list of AppListBean items together with its PaginationBean.
 */
@a_2
data class GameCategoryTitleResponse(
    val items: List<AppListBean>,
    val pagination: PaginationBean
)
