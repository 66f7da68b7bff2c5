/*
 * Carries the content type, parental target, title and optional category to manage.
 */
package com.callalor.tv.erictvinstaller.iptv

data class CategoryManageRequest(
    val contentType: ContentType,
    val target: ParentalTarget,
    val title: String,
    val category: XtreamCategory? = null
)
