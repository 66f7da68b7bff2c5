/*
 * Carries the outcome of a profile data push: a success flag and message, plus counts and details
 * that default to zero or empty.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataPushResult(
    val ok: Boolean,
    val message: String,
    val httpCode: Int = 0,
    val updatedAtMs: Long = 0L,
    val profileCount: Int = 0,
    val favoriteCount: Int = 0,
    val playbackCount: Int = 0,
    val details: ProfileDataPackageDetails = ProfileDataPackageDetails(),
    val version: String = ""
)
