/*
 * Purges each playlist's profile database and indexes, then the null-id database and all indexes,
 * and reports counts and completion through the Ref arguments.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase

import kotlin.jvm.internal.Ref

internal fun resetCatalogWork(
    playlistIds: List<String>,
    purged: Ref.IntRef,
    removedKeys: Ref.IntRef,
    prefs: SharedPreferences,
    performed: Ref.BooleanRef,
    app: Context,
) {
    // Suppression de la base et des index de chaque abonnement ; les échecs n'interrompent pas la boucle.
    for (pid in playlistIds) {
        // purged counts only successful deletions: with two ids where one fails, it is 1 after the
        // loop.
        runCatching { AppDatabase.purgeProfileDatabase(app, pid) }
            .onFailure { Log.w("EricTV.Nettoyage", "liste de l'abonnement $pid : suppression en échec (${it.message})") }
            .onSuccess { purged.element++ }
        runCatching { CatalogIndexHolder.invalidate(pid) }
        runCatching { SportsChannelIndexHolder.invalidate(pid) }
    }
    // Base sans abonnement associé (identifiant null).
    runCatching { AppDatabase.purgeProfileDatabase(app, null) }.onSuccess { purged.element++ }
    runCatching { CatalogIndexHolder.clearAll() }
    runCatching { SportsChannelIndexHolder.clear() }
    removedKeys.element = UpdateHousekeeping.clearStrongCatalogState(prefs, playlistIds)
    // Set last, so true means every step ran, even if some purges failed.
    performed.element = true
}
