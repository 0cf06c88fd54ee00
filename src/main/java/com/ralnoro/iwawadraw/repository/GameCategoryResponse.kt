/*
 * Pairs one page of AppBean items with its pagination data, and @Keep stops shrinking or renaming.
 */
package com.ralnoro.iwawadraw.repository

import com.ralnoro.iwawadraw.data.AppBean
import com.ralnoro.iwawadraw.data.PaginationBean
import androidx.annotation.Keep

@Keep
data class GameCategoryResponse (
    val items: List<AppBean>,
    val pagination: PaginationBean
)
