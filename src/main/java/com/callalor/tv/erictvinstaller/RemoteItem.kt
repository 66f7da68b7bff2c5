package com.callalor.tv.erictvinstaller

// --- Types ---
data class RemoteItem(
    val fileName: String,
    val url: String,
    val packageName: String? = null,
    val versionName: String? = null,
    val versionCode: Long = 0L,
    val updatedAt: Long = 0L,
    val size: Long = 0L,
    val etag: String? = null
)
