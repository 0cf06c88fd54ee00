package com.ralnoro.iwawadraw.repository

import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.PaginationBean
import d.a_2

/**
 * Holds one list of AppBean items together with its PaginationBean.
 */
@a_2
data class GameCategoryResponse (
    val items: List<AppBean>,
    val pagination: PaginationBean
)
