/*
 * An immutable value for one playlist's expiry warning, holding the raw expiry time next to text
 * ready for display, such as the date label.
 */
package com.callalor.tv.erictvinstaller.iptv

data class SubscriptionExpiryAlert(
    val playlistId: String,
    val playlistName: String,
    val expiresAtMs: Long,
    val daysLeft: Long,
    val thresholdKey: String,
    val dateLabel: String,
    val expired: Boolean
)
