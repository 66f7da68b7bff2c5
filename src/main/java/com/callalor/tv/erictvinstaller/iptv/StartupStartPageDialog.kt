/*
 * Shows the start page choices for one profile. It loads the stored page and destinations for the
 * profile's data scope into a StartPageWindowState, marks the current choice with a check, and on
 * save writes the page, marks TV preferences for sync and pushes them in the background before
 * closing.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.callalor.tv.erictvinstaller.iptv.remote.TvPreferencesSyncManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Pages offered by the start page window, as (mode, label). */
private val START_PAGE_CHOICES = listOf(
    StartPagePolicy.MODE_LAST to "Dernière page",
    StartPagePolicy.MODE_HOME to "Accueil",
    StartPagePolicy.MODE_TV to "TV",
    StartPagePolicy.MODE_RADIO to "Radio",
    StartPagePolicy.MODE_MOVIES to "Films",
    StartPagePolicy.MODE_SERIES to "Séries",
    StartPagePolicy.MODE_REPLAY to "Replay",
)

/**
 * The start page window of a profile (`showStartPage`): the page is edited in a
 * [StartPageWindowState]; saving keeps what changed in the profile's TV preferences and sends them
 * to the account at once when [StartPageWindowResult.needsImmediatePush] says so.
 */
@Composable
internal fun StartupStartPageDialog(
    prefs: SharedPreferences,
    profileId: String,
    scope: CoroutineScope,
    onToast: (String) -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    // Preferences are stored per data scope, which is derived from the current subscription and
    // the profile, not from the raw profile id.
    val dataScope = UserDataScope.forCurrentSubscription(prefs, profileId)
    // Keyed on dataScope, so another scope reloads the stored values. A scope with no entry starts
    // from default TvProfilePreferences.
    var window by remember(dataScope) {
        val stored = TvUserPreferencesStore.load(prefs).profiles[dataScope] ?: TvProfilePreferences(profileId = dataScope)
        mutableStateOf(StartPageWindowState.initial(stored.startPage, stored.startDestinations, null))
    }
    StartupChooserDialogFrame("Page de démarrage", onDismiss = onClose) {
        START_PAGE_CHOICES.forEach { (mode, label) ->
            val chosen = window.mode == StartPagePolicy.normalizeMode(mode)
            StartupChooserButton(if (chosen) "✓ $label" else label, onClick = { window = window.selectPage(mode) })
        }
        // A null startPage writes nothing. Sync happens only when hasChanges is true, but the
        // toast and onClose always run, even before the push finishes.
        StartupChooserButton("Enregistrer", onClick = {
            val result = window.result()
            result.startPage?.let { TvUserPreferencesStore.saveStartPage(prefs, dataScope, it) }
            if (result.hasChanges) {
                TvPreferencesSyncManager.markDirty(context)
                // runCatching inside the coroutine swallows push failures, so a failed push never
                // reaches the scope.
                scope.launch { runCatching { TvPreferencesSyncManager.pushIfDue(context, profileId, result.needsImmediatePush) } }
            }
            onToast("Page de démarrage enregistrée.")
            onClose()
        })
    }
}
