/*
 * Describes a remote file by name, URL, package and version details, size and optional SHA-256;
 * minVersionCode defaults to 0.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ServerUpdateRemoteApk(
    val fileName: String,
    val url: String,
    val packageName: String?,
    val versionName: String?,
    val versionCode: Long,
    val updatedAt: Long,
    val size: Long,
    val sha256: String?,
    val minVersionCode: Long = 0,
)
