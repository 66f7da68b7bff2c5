/*
 * Builds a TvLastState snapshot from the section, the selected category, the last stream and the
 * focused row, and saves it locally for the active profile. When remote management is on, it then
 * triggers the preference and profile-data pushes. Saves for focus-only changes are delayed, and
 * push failures are swallowed by runCatching.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataSyncManager
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Sauvegarde locale + push distant optionnel.
 */
internal suspend fun appRootTvLastStateSave(
    section: Section,
    categories: List<XtreamCategory>,
    selectedCatIndex: Int,
    lastRadioStreamId: Int?,
    livePreview: LivePreviewState?,
    lastLiveStreamId: Int?,
    radioFocusIndex: Int,
    tvLiveFocusIndex: Int,
    onlyFocusChanged: Boolean,
    context: Context,
    activeUserProfileId: String,
    remoteManaged: Boolean,
    scope: CoroutineScope,
) {
    // Sections not listed fall back to their lowercased enum name.
    val sectionKey = when (section) {
        Section.TV -> "tv"
        Section.RADIO -> "radio"
        Section.PROGRAMS_TV -> "programs_tv"
        Section.VOD -> "vod"
        Section.SERIES -> "series"
        else -> section.name.lowercase()
    }
    // An out-of-range index yields an empty category id instead of throwing.
    val catId = categories.getOrNull(selectedCatIndex)?.id?.toString().orEmpty()
    val streamId = when (section) {
        Section.RADIO -> lastRadioStreamId?.toString().orEmpty()
        else -> (livePreview?.streamId ?: lastLiveStreamId)?.toString().orEmpty()
    }
    // Negative focus indices are clamped, so -1 becomes 0.
    val row = if (section == Section.RADIO) radioFocusIndex.coerceAtLeast(0) else tvLiveFocusIndex.coerceAtLeast(0)
    val state = TvLastState(
        sectionKey,
        catId,
        streamId,
        row,
        System.currentTimeMillis(),
    )
    if (!onlyFocusChanged) {
        TvLastStateStore.save(context, activeUserProfileId, state)
    } else {
        // Un simple déplacement du focus : on attend avant d'écrire pour éviter les sauvegardes en rafale.
        delay(800L)
        // The delayed write runs on the IO dispatcher, while the immediate write above runs in the
        // caller's context.
        withContext(Dispatchers.IO) {
            TvLastStateStore.save(context, activeUserProfileId, state)
        }
    }
    if (!remoteManaged) return
    runCatching { TvPreferencesSyncManager.pushIfDue(context, activeUserProfileId, false) }
    // While backup is suspended, profile data is neither marked dirty nor pushed, but the
    // preferences push above has already run.
    if (ProfileDataSyncManager.isBackupSuspended(context)) return
    ProfileDataSyncManager.markDirty(context)
    runCatching { ProfileDataSyncManager.pushIfDue(context, false) }
}
