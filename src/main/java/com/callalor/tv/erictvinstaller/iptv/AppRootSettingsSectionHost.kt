/*
 * Draws the settings screen and runs its actions. The screen keeps two local states: the engine
 * row whose dialog is open, and whether the factory-refresh confirmation is shown. Each pill
 * either opens one of those dialogs or launches a suspend helper on state.scope, and the text that
 * helper returns becomes ui.toast. The factory-refresh helper walks the steps of
 * FactoryRefreshPolicy.plan in order, moving the sync overlay, and ends by recreating the
 * activity. The title, wrap and pill composables at the end are also used by the sports section.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** One player-engine preference of the settings: its label and its stored flag (true = Android). */
private class SettingsEngineRow(
    val label: String,
    val isAndroid: (Context) -> Boolean,
    val setAndroid: (Context, Boolean) -> Unit,
)

/**
 * The four content types, in the order their pills appear. Each row pairs a label with function
 * references to one preference's isEnabled and setEnabled, so the dialog can read and write any of
 * them the same way.
 */
private val SETTINGS_ENGINE_ROWS = listOf(
    SettingsEngineRow("TV en direct", LivePlayerEnginePreference::isEnabled, LivePlayerEnginePreference::setEnabled),
    SettingsEngineRow("Films et séries", VodPlayerEnginePreference::isEnabled, VodPlayerEnginePreference::setEnabled),
    SettingsEngineRow("Replay TV", ReplayPlayerEnginePreference::isEnabled, ReplayPlayerEnginePreference::setEnabled),
    SettingsEngineRow("Direct différé", TimeshiftPlayerEnginePreference::isEnabled, TimeshiftPlayerEnginePreference::setEnabled),
)

/**
 * Section « Paramètres » : le moteur de lecture par type de contenu (VLC ou Android, gardé dans
 * iptv_prefs et lu au lancement suivant par [PlayerEnginePreferences.androidModeFor]), les
 * catégories masquées et la maintenance (guide TV, cache films/séries, liste complète, remise à neuf).
 */
@Composable
internal fun AppRootSettingsSectionHost(state: AppRootRenderLayerHostState) {
    val base = state.baseState
    val ui = base.uiState
    val context = state.context
    /**
     * The row whose engine dialog is open. Null means no dialog is shown.
     */
    var engineDialogFor by remember { mutableStateOf<SettingsEngineRow?>(null) }
    var factoryRefreshAsked by remember { mutableStateOf(false) }
    /**
     * This is recomputed on every composition from three signals: a live preview, radio playback,
     * and fullscreen playback. It also depends on whether the sync overlay is showing. Its enabled
     * flag and subtitle decide what the factory-refresh pill does below.
     */
    val factoryRefreshRow = FactoryRefreshPolicy.rowState(
        FactoryRefreshPolicy.playbackInProgress(
            state.runtimeState.livePreviewState.value != null,
            state.runtimeState.radioNowPlayingState.value != null,
            PlaybackActivityGate.fullscreenPlaybackActive,
        ),
        state.catalogUiState.syncOverlayState.value != null,
    )
    /**
     * Each row's engine label is remembered per revision and row. A row shows a newly picked
     * engine only once this value differs on a later composition.
     */
    val revision = PlayerEnginePreferences.configurationRevision
    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(sectionTitle(Section.SETTINGS), color = Color.White, fontSize = 24.sp)
        SettingsPremiumSectionTitle(title = "Moteur de lecture")
        SettingsPremiumPillWrap {
            // Each pill reads "label : engine", for example "Replay TV : " followed by the engine
            // label. Clicking it only selects the row, and the dialog is drawn after the Column.
            SETTINGS_ENGINE_ROWS.forEach { row ->
                val label = remember(revision, row) { PlayerEnginePreferences.label(row.isAndroid(context)) }
                SettingsPremiumPillButton(label = "${row.label} : $label", onClick = { engineDialogFor = row })
            }
        }
        Spacer(Modifier.height(10.dp))
        SettingsPremiumSectionTitle(title = "Catégories")
        SettingsPremiumPillWrap {
            // Resets the hidden categories of every ContentType entry before posting the toast.
            SettingsPremiumPillButton(label = "Réafficher les catégories masquées", onClick = {
                ContentType.entries.forEach(state.categoryActions::resetHiddenCategories)
                ui.toast = "Catégories masquées réaffichées."
            })
        }
        Spacer(Modifier.height(10.dp))
        // Save-and-sync and reset get null. Each other action launches on state.scope and writes
        // its answer to ui.toast. When factory refresh is not allowed, its pill is dimmed and a
        // click shows the row's subtitle as a toast instead of asking for confirmation. The call's
        // result is invoked at once so the block draws inside this Column.
        SettingsPremiumMaintenanceBlockContent(
            onSaveAndSync = null,
            onSyncSubscriptions = { state.scope.launch { ui.toast = settingsSyncSubscriptions(state) } },
            onForceUpdateNow = { state.scope.launch { ui.toast = settingsForceUpdateNow(state) } },
            onSyncEpg = {
                state.scope.launch {
                    // With no ready API the toast says there is no subscription. Otherwise
                    // syncFromPortal answers an error text, or null on success, which turns into
                    // "Guide TV synchronisé."
                    val api = state.xtreamConnection.readyXtreamApiOrNull("settings_epg")
                    ui.toast = if (api == null) "Aucun abonnement actif." else
                        state.xmlEpgStore.syncFromPortal(api, base.activePlaylistIdState.value) ?: "Guide TV synchronisé."
                }
            },
            onClearVodSeriesCache = { state.scope.launch { ui.toast = clearVodSeriesCacheFirst(state.syncConfigActions) } },
            onFactoryRefresh = { if (factoryRefreshRow.enabled) factoryRefreshAsked = true else ui.toast = factoryRefreshRow.subtitle },
            factoryRefreshDimmed = !factoryRefreshRow.enabled,
            onReset = null,
        ).invoke()
    }
    /**
     * On a pick, the flag is written for that content type, the change is announced, and the
     * dialog closes. Cancel only closes it.
     */
    engineDialogFor?.let { row ->
        SettingsEngineDialog(row.label, row.isAndroid(context), onPick = { android ->
            row.setAndroid(context, android)
            PlayerEnginePreferences.notifySettingsApplied()
            engineDialogFor = null
        }, onCancel = { engineDialogFor = null })
    }
    if (factoryRefreshAsked) {
        NetflixDialog(title = FactoryRefreshPolicy.DIALOG_TITLE, onDismiss = { factoryRefreshAsked = false }) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(FactoryRefreshPolicy.DIALOG_BODY, color = Color.White, fontSize = 15.sp)
                // The dialog is closed before the refresh starts, so it is not left on screen
                // while the long steps run.
                NetflixDialogButton(FactoryRefreshPolicy.DIALOG_CONFIRM, onClick = {
                    factoryRefreshAsked = false
                    state.scope.launch { settingsFactoryRefresh(state) }
                })
                NetflixDialogButton(FactoryRefreshPolicy.DIALOG_CANCEL, onClick = { factoryRefreshAsked = false })
            }
        }
    }
}

/**
 * « Remettre l'application à neuf » : les étapes de [FactoryRefreshPolicy.plan]. La liste est rechargée
 * dans un dépôt neuf et l'écran repart sur le choix du profil : ceux d'avant tiennent les bases effacées.
 */
private suspend fun settingsFactoryRefresh(state: AppRootRenderLayerHostState) {
    // Starts as the success text. A failed channel-list reload replaces it, and the last step
    // shows it.
    val overlay = state.catalogUiState.syncOverlayState
    var message = FactoryRefreshPolicy.TOAST_DONE
    // Steps run one after another in the order plan gives. Each suspend step finishes before the
    // next begins.
    for (step in FactoryRefreshPolicy.plan(strong = true)) when (step) {
        FactoryRefreshPolicy.Step.DEVICE_HOUSEKEEPING -> {
            // Overlay progress goes 0 for temporary data, then 0.5 for the VOD and series
            // catalogue.
            overlay.value = FactoryRefreshPolicy.OVERLAY_TEMP_DATA to 0f
            FactoryRefresh.run(state.context, "réglages")
        }
        FactoryRefreshPolicy.Step.CLEAR_VOD_SERIES_CATALOG -> {
            overlay.value = FactoryRefreshPolicy.OVERLAY_VOD_SERIES to 0.5f
            clearVodSeriesCacheSecond(state.syncConfigActions)
        }
        FactoryRefreshPolicy.Step.RELOAD_CHANNEL_LIST -> {
            val playlistId = state.baseState.activePlaylistIdState.value
            // A new XtreamRepository is built for the active playlist id rather than reusing
            // state.xtreamRepo. With no ready API, sync stays null.
            val sync = state.xtreamConnection.readyXtreamApiOrNull("factory_refresh")?.let {
                state.startupSyncActions.runFullLoginAndSyncSafely(it, XtreamRepository(state.context, playlistId), playlistId, "factory_refresh")
            }
            // The message is the first non-null of fatalError, vodError and seriesError, otherwise
            // the no-subscription text. For example, a partial sync with only vodError "timeout"
            // gives "timeout". A null sync also gives the no-subscription text.
            if (sync?.isFullSuccess != true) message = sync?.fatalError ?: sync?.vodError ?: sync?.seriesError ?: "Aucun abonnement actif."
        }
        // The overlay, toast and activity recreation are done on the main dispatcher. Recreation
        // happens only when the context is an Activity.
        FactoryRefreshPolicy.Step.RETURN_TO_PROFILE_CHOOSER -> withContext(Dispatchers.Main) {
            overlay.value = null
            Toast.makeText(state.context, message, Toast.LENGTH_LONG).show()
            (state.context as? Activity)?.recreate()
        }
    }
}

/** Choix VLC / Android d'un type de contenu ; le focus part sur « Annuler ». */
@Composable
private fun SettingsEngineDialog(label: String, android: Boolean, onPick: (Boolean) -> Unit, onCancel: () -> Unit) {
    val cancelFocus = remember { FocusRequester() }
    NetflixDialog(title = "Moteur : $label", onDismiss = onCancel) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The current engine gets a "✓ " prefix. With android false, the first button
            // (label(false)) is marked.
            NetflixDialogButton((if (!android) "✓ " else "") + PlayerEnginePreferences.label(false), onClick = { onPick(false) })
            NetflixDialogButton((if (android) "✓ " else "") + PlayerEnginePreferences.label(true), onClick = { onPick(true) })
            NetflixDialogButton("Annuler", Modifier.focusRequester(cancelFocus), onCancel)
        }
    }
    // Keyed on the label, so focus is requested again whenever the dialog opens for another
    // content type.
    LaunchedEffect(label) { requestPlayerEngineCancelFocus(cancelFocus) }
}

/** "Synchroniser mes abonnements": the connected account's subscriptions read again, as « Actualiser depuis le compte » does. */
private suspend fun settingsSyncSubscriptions(state: AppRootRenderLayerHostState): String =
    if (state.baseState.accountState.token.isNullOrBlank()) state.accountSyncActions.missingAccountMessage()
    else state.accountLoginActions.refreshSubscriptions()

/** "Charger la liste complète": full login and catalogue sync of the active subscription, then the remote progress. */
private suspend fun settingsForceUpdateNow(state: AppRootRenderLayerHostState): String {
    // Unlike factory refresh, this reuses state.xtreamRepo. When no API is ready it returns early
    // and leaves the overlay untouched.
    val base = state.baseState
    val api = state.xtreamConnection.readyXtreamApiOrNull("settings_full_reload") ?: return "Aucun abonnement actif."
    val result = state.startupSyncActions.runFullLoginAndSyncSafely(api, state.xtreamRepo, base.activePlaylistIdState.value, "settings")
    // The overlay is cleared after the sync, whatever its outcome, and before the remote progress
    // is pulled for the active profile.
    state.catalogUiState.syncOverlayState.value = null
    forceRemotePlaybackPull(state.context, state.userDao, base.activeUserProfileIdState.value)
    // fatalError wins. Otherwise the VOD error comes before the series error, and with neither the
    // success text is returned.
    return result.fatalError ?: listOfNotNull(result.vodError, result.seriesError).firstOrNull() ?: "Liste complète chargée."
}

/**
 * Section heading at 85 % white, 18 sp, semibold.
 */
@Composable
internal fun SettingsPremiumSectionTitle(title: String) {
    Text(title, color = Color.White.copy(alpha = 0.85f), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * A FlowRow places pills side by side and moves them to a new line when the width runs out, with
 * 10 dp between pills on both axes.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun SettingsPremiumPillWrap(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    FlowRow(modifier = modifier, horizontalArrangement = Arrangement.spacedBy(10.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        content()
    }
}

/** Pastille de réglage ; [dimmed] l'affiche atténuée sans la désactiver. */
@Composable
internal fun SettingsPremiumPillButton(label: String, onClick: () -> Unit, dimmed: Boolean = false) {
    // The pill holds its own focus flag so it can be restyled without any caller state.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits ahead of focusable in the chain so it observes that node's focus.
    Box(
        modifier = Modifier
            .onFocusChanged { focused = it.isFocused }
            .background(
                when {
                    // Focus takes precedence over dimmed. A focused dimmed pill looks like any
                    // focused pill, and its text returns to full white.
                    focused -> Color(0xFF3D7BFF)
                    dimmed -> Color.White.copy(alpha = 0.05f)
                    else -> Color.White.copy(alpha = 0.12f)
                },
                RoundedCornerShape(999.dp)
            )
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 9.dp)
    ) { Text(label, color = if (dimmed && !focused) Color.White.copy(alpha = 0.5f) else Color.White, fontSize = 15.sp) }
}
