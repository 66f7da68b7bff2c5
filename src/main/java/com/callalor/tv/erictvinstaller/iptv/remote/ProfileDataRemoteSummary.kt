/*
 * Summary of remote profile data: the flag, timestamp and three counts are required, while
 * identifier strings default to empty and details to a default ProfileDataPackageDetails.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataRemoteSummary(
    val exists: Boolean,
    val updatedAtMs: Long,
    val profileCount: Int,
    val favoriteCount: Int,
    val playbackCount: Int,
    val activeProfileId: String = "",
    val savedSubscriptionId: String = "",
    val savedSubscriptionName: String = "",
    val savedSubscriptionRawName: String = "",
    val resolvedPlaylistId: String = "",
    val details: ProfileDataPackageDetails = ProfileDataPackageDetails()
)
