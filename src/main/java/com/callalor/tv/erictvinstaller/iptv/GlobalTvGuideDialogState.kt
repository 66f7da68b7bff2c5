/*
 * Carries an optional initial channel id, null unless one is given.
 */
package com.callalor.tv.erictvinstaller.iptv

data class GlobalTvGuideDialogState(
    val initialChannelId: Int? = null
)
