/*
 * Holds one user profile; only id and name must be given, the other fields have defaults.
 */
package com.callalor.tv.erictvinstaller.iptv

data class UserProfile(
    val id: String,
    val name: String,
    val subscriptionId: String? = null,
    val avatarKey: String = "avatar_01",
    val pinHash: String? = null,
    val updatedAtMs: Long = 0L,
    val subscriptionUpdatedAtMs: Long = 0L
)
