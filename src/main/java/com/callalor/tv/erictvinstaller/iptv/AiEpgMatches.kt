/*
 * Finds EPG program matches for an AI search. It turns a REPLAY media hint into a boolean flag and
 * derives a time-window hint from the normalized query, then delegates to
 * appRootSearchEpgProgramMatches.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import java.util.concurrent.CancellationException

internal suspend fun aiEpgMatches(
    context: Context,
    dao: IptvDao,
    playlistId: String,
    originalQuestion: String,
    normalizedQuery: String,
    catalogSeeds: List<StreamEntity>,
    mediaHint: AppRootAiSearchMediaHint
): List<AppRootAiProgramMatch> {
    return try {
        // The last two arguments are 48 and false, where classicProgramsMatches passes 96 and
        // true.
        appRootSearchEpgProgramMatches(
            context,
            dao,
            playlistId,
            originalQuestion,
            normalizedQuery,
            catalogSeeds,
            mediaHint == AppRootAiSearchMediaHint.REPLAY,
            appRootClassicProgramTimeWindowHint(normalizedQuery),
            48,
            false
        )
    } catch (e: CancellationException) {
        // This rethrow must come before the generic catch. CancellationException is an Exception,
        // so without it, coroutine cancellation would be swallowed into an empty result.
        throw e
    } catch (e: Exception) {
        emptyList()
    }
}
