/*
 * Wraps the catalog reset work in XtreamCatalogSyncCoordinator.withExclusiveCatalogReset, keyed by
 * the same playlist ids.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamCatalogSyncCoordinator

import kotlin.jvm.internal.Ref

internal suspend fun resetCatalogExclusive(
    playlistIds: List<String>,
    purged: Ref.IntRef,
    removedKeys: Ref.IntRef,
    prefs: SharedPreferences,
    performed: Ref.BooleanRef,
    app: Context,
) {
    // Results reach the caller only through the Ref arguments, which resetCatalogWork mutates in
    // place.
    XtreamCatalogSyncCoordinator.withExclusiveCatalogReset(playlistIds) {
        resetCatalogWork(playlistIds, purged, removedKeys, prefs, performed, app)
    }
}
