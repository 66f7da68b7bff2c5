/*
 * Draws the root-level dialogs from shared state and runs two loops that last as long as this host
 * stays composed: one refreshes the update prompt on a schedule, the other polls guide reminders
 * every 30 seconds. Each dialog is shown while its state holder is non-null, and its callbacks
 * close it by writing null to that holder. The double-connection dialog finishes a deferred
 * launch: the action parked in the connection state runs only on « Lancer quand même ». Each of
 * the three dialog composables focuses one of its buttons once it is composed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.startServerUpdate
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Dialogues que la racine demande au-dessus de l'écran principal : la mise à jour du lecteur
 * (vérifiée ici au fil de l'eau, obligatoire sous la version minimale, reportée 6 h sinon) et la
 * double connexion que la garde de lancement ouvre (la lecture attend dans pendingLaunchActionState),
 * le code PIN parental qu'une catégorie verrouillée demande (appPinUnlockRequest), la fiche TMDB d'une
 * personne ([TmdbPersonSheet]) et le rappel du guide arrivé à son heure ([watchProgramGuideReminder]).
 */
@Composable
internal fun AppRootRootDialogsHost(state: AppRootRenderLayerHostState) {
    val ui = state.baseState.uiState
    val prefs = state.baseState.prefs
    val context = state.context
    // Keyed on Unit, so the loop starts when this host enters composition and is cancelled when it
    // leaves. It never ends on its own.
    LaunchedEffect(Unit) {
        while (true) {
            // During the first-install grace no check runs, but the loop still sleeps until the
            // next computed slot instead of spinning.
            if (!isWithinEricEvasionFirstInstallGrace(context)) {
                checkEricEvasionUpdatePrompt(context, prefs) { ui.appUpdatePrompt = it }
            }
            // The last-check time is read after the check, so if the check stores a new time the
            // wait is measured from it. A missing key gives 0L.
            val last = prefs.getLong(ERIC_EVASION_UPDATE_LAST_CHECK_PREF_KEY, 0L)
            // The wait comes from the last check, the current time and a jitter derived from the
            // context, and it is recomputed on every pass.
            delay(ericEvasionUpdateDelayUntilNextCheck(last, System.currentTimeMillis(), ericEvasionUpdateStableJitterMs(context)))
        }
    }
    val prompt = ui.appUpdatePrompt
    // No operator priority message source is in the build (TargetedMessagesStore is pending): the
    // gate counts as checked with no message active.
    val gate = IptvAdminPriorityUpdateGateState(firstEligibleCheckCompleted = true)
    val playing = state.playbackDetailsState.playingState.value != null
    // The first argument is fixed to true. Whether playback hides the prompt is decided by
    // shouldHideAppUpdateForPlayback, and the gate is the fixed checked-with-no-message state
    // built above.
    if (prompt != null && canShowEricEvasionUpdatePrompt(true, shouldHideAppUpdateForPlayback(playing), gate)) {
        AppUpdatePromptDialog(
            prompt = prompt,
            onUpdate = {
                state.scope.launch {
                    // The prompt is cleared only when the update reports done. On failure the
                    // dialog stays up, and messages reach the user through the toast.
                    startServerUpdate(context, prompt, { ui.toast = it }) { done -> if (done) ui.appUpdatePrompt = null }
                }
            },
            onLater = {
                prefs.snoozeEricEvasionUpdatePrompt(prompt)
                ui.appUpdatePrompt = null
            }
        )
    }
    // The request is cleared before onUnlocked runs, so a new request set by that callback is not
    // overwritten.
    ui.appPinUnlockRequest?.let { request ->
        PinKeypadDialog("Code PIN parental", request.expectedHash, onSuccess = {
            ui.appPinUnlockRequest = null
            request.onUnlocked()
        }, onDismiss = { ui.appPinUnlockRequest = null })
    }
    TmdbPersonSheet(state)
    // The profile's guide reminders: the next one, once due, is shown; "Regarder" opens its channel, "Ignorer" drops it.
    val reminderScope = rememberUpdatedState(state.programGuideReminderScopeKey())
    // Holds the reminder on screen. The loop fills it only while it is null, so a shown reminder
    // is never swapped for another.
    val visibleReminder = remember { mutableStateOf<ProgramGuideReminder?>(null) }
    // Guards « Regarder » against a second press while the channel is still opening.
    val reminderWatchInProgress = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        while (true) {
            // Polled every 30 s, so a reminder can appear up to 30 s after it becomes due.
            val next = ProgramGuideReminderStore.nextForScope(prefs, reminderScope.value)
            if (visibleReminder.value == null && next != null && programGuideReminderIsDue(next, System.currentTimeMillis())) visibleReminder.value = next
            delay(30_000L)
        }
    }
    visibleReminder.value?.let { reminder ->
        ProgramGuideReminderDialog(reminder, onIgnore = { ProgramGuideReminderStore.remove(prefs, reminder); visibleReminder.value = null }) {
            // This block sets the flag but never resets it. The flag and visibleReminder are both
            // passed to watchProgramGuideReminder.
            if (reminderWatchInProgress.value) return@ProgramGuideReminderDialog
            reminderWatchInProgress.value = true
            val base = state.baseState
            state.scope.launch {
                watchProgramGuideReminder(
                    reminder, prefs, { ui.toast = "Chaîne introuvable" }, { state.catalogActions.streamEntityToXtream(ContentType.LIVE, it) },
                    { ContentVisibilityFilter.isVisible(ContentVisibilityFilter.load(prefs, base.activeUserProfileIdState.value, base.activePlaylistIdState.value), it) },
                    { stream, _ -> state.playLiveFromList(stream, "program_guide_reminder") }, { ui.toast = "Ouverture de la chaîne impossible." },
                    state.catalogDao, reminderScope, visibleReminder, { state.liveInfoActions.liveCategoryNameFromCatalog(it).orEmpty() },
                    reminderWatchInProgress,
                )
            }
        }
    }
    val connection = state.connectionState
    // The dialog shows while the launch guard has stored connection info.
    connection.doubleConnectionDialogState.value?.let { info ->
        DoubleConnectionDialog(
            info = info,
            onContinue = {
                val launch = connection.pendingLaunchActionState.value
                connection.pendingLaunchActionState.value = null
                connection.doubleConnectionDialogState.value = null
                connection.doubleConnectionAcknowledgedState.value = true
                launch?.invoke()
            },
            onCancel = {
                connection.pendingLaunchActionState.value = null
                connection.doubleConnectionDialogState.value = null
            }
        )
    }
}

/** Mise à jour proposée ; obligatoire, elle n'a ni « Plus tard » ni fermeture par Retour. */
@Composable
internal fun AppUpdatePromptDialog(prompt: AppUpdatePrompt, onUpdate: () -> Unit, onLater: () -> Unit) {
    val focus = remember { FocusRequester() }
    // A mandatory prompt ignores Back and has no « Plus tard ». Otherwise Back counts as « Plus
    // tard », which snoozes the prompt.
    NetflixDialog(
        title = if (prompt.mandatory) "Mise à jour obligatoire" else "Mise à jour disponible",
        onDismiss = onLater,
        dismissOnBackPress = !prompt.mandatory
    ) {
        Text(prompt.detail, color = Color.White, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            NetflixDialogButton("Mettre à jour", Modifier.focusRequester(focus), onUpdate)
            if (!prompt.mandatory) NetflixDialogButton("Plus tard", onClick = onLater)
        }
    }
    // Keyed on the signature, so focus returns to « Mettre à jour » when a different prompt
    // arrives. runCatching absorbs the exception requestFocus throws when its requester is not
    // attached yet.
    LaunchedEffect(prompt.signature) { runCatching { focus.requestFocus() } }
}

/** Rappel du guide arrivé à son heure : le programme, sa chaîne, « Regarder » ou « Ignorer ». */
@Composable
private fun ProgramGuideReminderDialog(reminder: ProgramGuideReminder, onIgnore: () -> Unit, onWatch: () -> Unit) {
    val focus = remember { FocusRequester() }
    // Dismissing with Back takes the same path as « Ignorer »: the reminder is removed from the
    // store.
    NetflixDialog(title = reminder.programTitle, onDismiss = onIgnore) {
        Text("Sur ${reminder.channelName}", color = Color.White, fontSize = 15.sp)
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            NetflixDialogButton("Regarder", Modifier.focusRequester(focus), onWatch)
            NetflixDialogButton("Ignorer", onClick = onIgnore)
        }
    }
    LaunchedEffect(reminder) { runCatching { focus.requestFocus() } }
}

/**
 * Initial focus goes to « Annuler », so pressing OK at once cancels rather than launching. Back
 * cancels too and drops the pending launch.
 */
@Composable
private fun DoubleConnectionDialog(info: DoubleConnectionInfo, onContinue: () -> Unit, onCancel: () -> Unit) {
    val focus = remember { FocusRequester() }
    NetflixDialog(title = "Double connexion", onDismiss = onCancel) {
        Text(
            "Ce compte est déjà utilisé : ${info.activeCons} connexion(s) pour ${info.maxConnections} autorisée(s). " +
                "Lancer une lecture ici peut couper l'autre appareil.",
            color = Color.White,
            fontSize = 15.sp
        )
        Spacer(Modifier.height(16.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            NetflixDialogButton("Annuler", Modifier.focusRequester(focus), onCancel)
            NetflixDialogButton("Lancer quand même", onClick = onContinue)
        }
    }
    // Refocuses « Annuler » whenever a new connection info is shown.
    LaunchedEffect(info) { runCatching { focus.requestFocus() } }
}
