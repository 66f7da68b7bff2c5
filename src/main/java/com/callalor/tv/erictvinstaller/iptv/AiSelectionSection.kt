/*
 * Exposes the home screen's AI selection section by delegating entirely to HomeAiSelectionSection.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * The nullable result passes through unchanged, so callers must handle a missing section.
 */
internal suspend fun aiSelectionSection(prefs: SharedPreferences, catalogDao: IptvDao): HomeSection? =
    HomeAiSelectionSection.buildSection(prefs, catalogDao)
