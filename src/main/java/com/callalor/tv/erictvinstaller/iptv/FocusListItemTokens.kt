/*
 * Shapes, colors and a channel-number regex shared by channel-list rows, plus the initial shown
 * for a group favorite. Plain vals are fixed once, while the getter-backed colors read
 * PosterFocusStyle on every access, so they follow whichever style is current when a row draws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// ─── Focus list item ─────────────────────────────────────────────────────────
// Local constants for shared rows (channel list). Accent, selection borders and
// progress bar follow `PosterFocusStyle`.

val CHANNEL_NUMBER_REGEX = Regex("^(\\d+)\\.\\s")

val PREVIEW_SHAPE = RoundedCornerShape(10.dp)
val FOCUS_ITEM_SHAPE = RoundedCornerShape(10.dp)
val FOCUS_ITEM_LOGO_SHAPE = RoundedCornerShape(6.dp)
/**
 * A 999.dp radius is larger than any badge height, and Compose clamps corners to half the smaller
 * side, so badges come out as full pills.
 */
val FOCUS_ITEM_BADGE_SHAPE = RoundedCornerShape(999.dp)
val FOCUS_ITEM_PROGRESS_SHAPE = RoundedCornerShape(2.dp)

val FOCUS_ITEM_BG_FOCUSED = Color.White.copy(alpha = .075f)
val FOCUS_ITEM_TEXT_FOCUSED = Color.White
val FOCUS_ITEM_PROGRESS_TRACK = Color.White.copy(alpha = .12f)

val FOCUS_ITEM_FAV_HEART = Color(0xFFFF4D6A)

/**
 * These getters are evaluated on each read rather than stored, so switching the PosterFocusStyle
 * changes these colors without recreating anything here.
 */
val FOCUS_ITEM_BG_SELECTED_FOCUSED get() = PosterFocusStyle.current.listSelectedFocusedBg
val FOCUS_ITEM_BG_SELECTED get() = PosterFocusStyle.current.listSelectedBg
/**
 * Each copy sets the alpha rather than multiplying it, so the last copy wins and the default row
 * background ends at alpha 0.2 over the themed base color.
 */
val FOCUS_ITEM_BG_DEFAULT get() = PosterFocusStyle.themed(Color(0xFF070A12)).copy(alpha = .68f).copy(alpha = .2f)
val FOCUS_ITEM_ACCENT get() = PosterFocusStyle.current.accent
val FOCUS_ITEM_BORDER_FOCUSED get() = PosterFocusStyle.current.accent
val FOCUS_ITEM_PROGRESS_BRUSH get() = PosterFocusStyle.current.listProgressBrush

val FOCUS_ITEM_NUM_COLOR get() = PosterFocusStyle.themed(Color(0xFFB8C7E0))
val FOCUS_ITEM_BADGE_BG get() = PosterFocusStyle.themed(Color(0xFF1B2940))
val FOCUS_ITEM_BADGE_BORDER get() = PosterFocusStyle.themed(Color(0xFF314764))
val FOCUS_ITEM_SUBTITLE_COLOR get() = PosterFocusStyle.themed(Color(0xFF9AA8C7))

/** Initiale pour favori groupe (« G » si le nom est vide). */
internal fun favoriteGroupIconSymbol(groupName: String): String {
    // Trimming first skips leading spaces, so " sport" gives "S"; an empty or blank name has no
    // first char and falls back to "G".
    return groupName.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "G"
}
