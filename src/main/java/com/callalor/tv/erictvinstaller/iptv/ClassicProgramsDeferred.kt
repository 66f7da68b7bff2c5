/*
 * Runs the program step of a global search off the main thread, keeps only the matches whose
 * stream is visible, turns them into UI rows and publishes them through the results callback. Two
 * shared Ref flags track pending work. This step clears its own flag and then reports loading from
 * the local step's flag, so loading stays on until both steps are done.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun classicProgramsDeferred(
    onGlobalSearchProgramResultsChange: (List<SearchProgramResultUi>) -> Unit,
    classicProgramsPending: Ref.BooleanRef,
    onGlobalSearchLoadingChange: (Boolean) -> Unit,
    classicLocalPending: Ref.BooleanRef,
    context: Context,
    catalogDao: IptvDao,
    activePlaylistId: String,
    requestQuery: String,
    _norm: String,
    fastLocalResults: List<StreamEntity>,
    mediaHint: AppRootAiSearchMediaHint,
    contentVisibilityState: ContentVisibilityState,
) {
    // Matching reads the catalog through the DAO, so it runs on Dispatchers.IO. withContext brings
    // execution back to the caller's context before the callbacks run.
    val programMatches = withContext(Dispatchers.IO) {
        classicProgramsMatches(
            context = context,
            dao = catalogDao,
            playlistId = activePlaylistId,
            requestQuery = requestQuery,
            _norm = _norm,
            catalogSeeds = fastLocalResults,
            mediaHint = mediaHint,
        )
    }
    // The time is read once and passed to every row, so all rows are built against the same
    // moment.
    val nowMs = System.currentTimeMillis()
    // Keep visible streams only, build UI rows and drop duplicate keys.
    onGlobalSearchProgramResultsChange(
        programMatches
            .filter { ContentVisibilityFilter.isVisible(contentVisibilityState, it.stream) }
            .mapNotNull { buildSearchProgramResultUi(it.stream, it.program, nowMs) }
            .distinctBy { it.key },
    )
    // Results are published before the flag is cleared. If classicLocalPending is still true,
    // loading is reported as true even though this step has finished.
    classicProgramsPending.element = false
    onGlobalSearchLoadingChange(classicLocalPending.element)
}
