/*
 * Pairs an Xtream row model with its display details: subtitle, guide progress, replay
 * availability, and optional Compose title and subtitle styling overrides.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit

/**
 * Nullable fields let a row carry no subtitle, progress, styling override or replay data.
 */
internal data class XtreamRowRenderModel(
    val row: XtreamRowUiModel,
    val subtitle: String?,
    val epgProgress: Float?,
    val titleColorOverride: Color?,
    val titleFontWeightOverride: FontWeight?,
    val titleFontStyleOverride: FontStyle?,
    val titleFontSizeOverride: TextUnit?,
    val subtitleColorOverride: Color?,
    val replayAvailable: Boolean?,
    val replayDays: Int?
)
