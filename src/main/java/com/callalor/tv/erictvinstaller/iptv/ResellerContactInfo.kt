/*
 * Holds a reseller's display name, phone, email, city and photo URL.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ResellerContactInfo(
    val displayName: String,
    val phone: String,
    val email: String,
    val city: String,
    val photoUrl: String,
)
