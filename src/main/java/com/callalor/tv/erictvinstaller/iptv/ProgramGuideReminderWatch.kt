/*
 * Looks up a reminder's live stream, then either opens its channel or reports it unavailable,
 * removing the reminder from the store and hiding it. The lookup and the category name both run on
 * the IO dispatcher. After each of these suspensions, the scope key and the visible reminder are
 * checked again, and a stale watch returns without acting. Other failures report an open error
 * only while the reminder is still current. watchInProgress is reset on every exit.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun watchProgramGuideReminder(
    reminder: ProgramGuideReminder,
    prefs: SharedPreferences?,
    onUnavailable: () -> Unit,
    streamEntityToXtream: (StreamEntity) -> XtreamStream,
    isStreamVisible: (XtreamStream) -> Boolean,
    onOpenChannel: (XtreamStream, String) -> Unit,
    onOpenError: () -> Unit,
    catalogDao: IptvDao,
    latestScopeKey: State<String>,
    visibleReminder: MutableState<ProgramGuideReminder?>,
    categoryNameFromCatalog: suspend (Int?) -> String,
    watchInProgress: MutableState<Boolean>,
) {
    try {
        val entity = withContext(Dispatchers.IO) {
            catalogDao.getStreamById("LIVE", reminder.streamId)
        }
        // If the scope changed or a different reminder became visible during the lookup, return
        // silently and leave the stored reminder in place.
        if (
            latestScopeKey.value != reminder.scopeKey ||
            visibleReminder.value != reminder
        ) {
            return
        }

        // A missing or inactive stream ends the reminder. It is removed from prefs and hidden
        // before the unavailable callback runs.
        if (entity == null || !entity.isActive) {
            ProgramGuideReminderStore.remove(prefs, reminder)
            visibleReminder.value = null
            onUnavailable()
            return
        }

        val categoryName = withContext(Dispatchers.IO) {
            categoryNameFromCatalog(entity.categoryId)
        }
        val stream = streamEntityToXtream(entity)
        // This repeats the staleness check, because the category lookup suspended and the screen
        // may have moved on.
        if (
            latestScopeKey.value != reminder.scopeKey ||
            visibleReminder.value != reminder
        ) {
            return
        }

        if (isStreamVisible(stream)) {
            ProgramGuideReminderStore.remove(prefs, reminder)
            visibleReminder.value = null
            onOpenChannel(stream, categoryName)
        } else {
            ProgramGuideReminderStore.remove(prefs, reminder)
            visibleReminder.value = null
            onUnavailable()
        }
    } catch (t: Throwable) {
        // Cancellation is rethrown so the coroutine stops normally, and the finally block still
        // clears the flag.
        if (t is CancellationException) throw t
        if (
            latestScopeKey.value == reminder.scopeKey &&
            visibleReminder.value == reminder
        ) {
            onOpenError()
        }
    } finally {
        watchInProgress.value = false
    }
}
