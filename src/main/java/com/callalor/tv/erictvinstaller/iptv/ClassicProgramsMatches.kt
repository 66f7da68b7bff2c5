/*
 * Runs the classic program search through the same delegate as aiEpgMatches. Any failure other
 * than cancellation yields an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import java.util.concurrent.CancellationException

internal suspend fun classicProgramsMatches(
    context: Context,
    dao: IptvDao,
    playlistId: String,
    requestQuery: String,
    _norm: String,
    catalogSeeds: List<StreamEntity>,
    mediaHint: AppRootAiSearchMediaHint
): List<AppRootAiProgramMatch> =
    try {
        // The raw request text is passed as the question and _norm as the normalized query. _norm
        // also supplies the time-window hint.
        appRootSearchEpgProgramMatches(
            context,
            dao,
            playlistId,
            requestQuery,
            _norm,
            catalogSeeds,
            mediaHint == AppRootAiSearchMediaHint.REPLAY,
            appRootClassicProgramTimeWindowHint(_norm),
            96,
            true
        )
    } catch (e: CancellationException) {
        // Cancellation is rethrown ahead of the Exception catch, so a cancelled coroutine stops
        // instead of returning no matches.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
