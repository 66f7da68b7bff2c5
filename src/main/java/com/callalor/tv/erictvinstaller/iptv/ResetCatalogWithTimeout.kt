/*
 * Bounds the exclusive catalog reset at 30 seconds and returns null on timeout instead of
 * throwing.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun resetCatalogWithTimeout(
    playlistIds: List<String>,
    purged: Ref.IntRef,
    removedKeys: Ref.IntRef,
    prefs: SharedPreferences,
    performed: Ref.BooleanRef,
    app: Context,
) = withTimeoutOrNull(30_000) {
    // The Ref arguments pass through unchanged, so the caller reads the counts and the performed
    // flag from them rather than from this result.
    resetCatalogExclusive(playlistIds, purged, removedKeys, prefs, performed, app)
}
