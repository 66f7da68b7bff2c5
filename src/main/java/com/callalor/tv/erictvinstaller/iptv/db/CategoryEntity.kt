package com.callalor.tv.erictvinstaller.iptv.db

/**
 * type is a plain String here, not the ContentType enum.
 */
data class CategoryEntity(
    val type: String,
    val id: Int,
    val name: String,
    val sortOrder: Int,
    val updatedAtMs: Long,
)
