/*
 * Page position and total count, with nullable URLs for neighbouring pages.
 */
package com.ralnoro.iwawadraw.data

data class PaginationBean(
    val last_page_url: String?,
    val next_page_url: String?,
    val total: Int,
    val page: Int
)
