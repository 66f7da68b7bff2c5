package com.callalor.tv.erictvinstaller.iptv

/**
 * Row state; hasChannelNotice is false unless a caller sets it.
 */
internal data class XtreamRowUiModel(
    val stream: XtreamStream,
    val displayTitle: String,
    val subtitle: String,
    val epgProgress: Float,
    val isFavorite: Boolean,
    val isHidden: Boolean,
    val isParentalProtected: Boolean,
    val favoriteGroupIcons: List<String>,
    val isDecoratedTvGroupMarker: Boolean,
    val hasChannelNotice: Boolean = false
)
