/*
 * Outcome of a restore: a flag and three counts, with details, remote timestamp and version
 * getting defaults when omitted.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataRestoreResult(
    val restored: Boolean,
    val profileCount: Int,
    val favoriteCount: Int,
    val playbackCount: Int,
    val details: ProfileDataPackageDetails = ProfileDataPackageDetails(),
    val remoteUpdatedAtMs: Long = 0L,
    val remoteVersion: String = ""
)
