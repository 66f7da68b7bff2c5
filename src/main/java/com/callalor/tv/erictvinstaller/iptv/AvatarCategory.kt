/*
 * Groups a list of avatar choices under one display title.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AvatarCategory(
    val title: String,
    val avatars: List<AvatarOption>
)
