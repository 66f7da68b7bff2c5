/*
 * One selectable avatar with its key, label and resource id.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AvatarOption(
    val key: String,
    val label: String,
    val resId: Int
)
