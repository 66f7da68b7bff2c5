/*
 * One admin priority message; targeted defaults to false, and equality compares all nine fields.
 */
package com.callalor.tv.erictvinstaller.iptv

data class IptvAdminPriorityMessage(
    val id: String,
    val sourceId: String,
    val title: String,
    val text: String,
    val imageUrl: String,
    val updatedAt: String,
    val sortValue: Long,
    val urgent: Boolean,
    val targeted: Boolean = false
)
