@file:JvmName("PlayTvQualityPolicyKt")

package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock

const val PLAY_TV_RADIO_KEEPS_SCREEN_ON = true

/**
 * Volatile, so a write on one thread is seen by readers on other threads.
 */
@Volatile
var playTvNavigationComposed: Boolean = false

/**
 * This tracker is process-wide, so its armed state is shared by every caller.
 */
val playTvRootBackPress = PlayTvRootBackPressTracker()

// Leviers historiques de maintien en éveil : hors Play Store seulement.
fun playTvLegacyKeepAwakeLevers(playStore: Boolean = true): Boolean = !playStore

// keepScreenOn du lecteur : valeur historique hors Play Store, jamais en Play Store.
fun playTvPlayerViewKeepScreenOn(legacyValue: Boolean, playStore: Boolean = true): Boolean =
    legacyValue && !playStore

/**
 * With radioKeepsScreenOn true (the default), every session counts as video. Otherwise only a
 * typeLabel other than RADIO, in any case, counts.
 */
fun playTvSessionCountsAsVideo(
    typeLabel: String,
    radioKeepsScreenOn: Boolean = PLAY_TV_RADIO_KEEPS_SCREEN_ON
): Boolean = radioKeepsScreenOn || !typeLabel.equals("RADIO", ignoreCase = true)

// Écran maintenu allumé tant que la dernière lecture vidéo date de moins de graceMs ;
// un instant nul ou futur donne faux.
fun playTvKeepScreenOn(
    lastVideoPlayingAtMs: Long,
    nowMs: Long,
    graceMs: Long = PLAY_TV_KEEP_SCREEN_ON_GRACE_MS
): Boolean = lastVideoPlayingAtMs > 0L && nowMs >= lastVideoPlayingAtMs && nowMs - lastVideoPlayingAtMs < graceMs

/**
 * Grace is 120 000 ms. With the last video at 10 000, the screen stays on through now 129 999.
 */
const val PLAY_TV_KEEP_SCREEN_ON_GRACE_MS = 120_000L
const val PLAY_TV_KEEP_SCREEN_ON_POLL_MS = 2_000L

/**
 * This is true only outside Play Store, and only when the stored target matches the fixed string
 * ignoring case.
 */
fun playTvUsesLauncherStartupTarget(
    storedTarget: String,
    playStore: Boolean = true
): Boolean = !playStore && storedTarget.equals("TIVIMATE", ignoreCase = true)

// ---------- Correctifs voix/recherche + DNS au retour + back racine ----------
// Hors Play Store seulement : capture des touches voix/recherche et reconnexion du tunnel DNS au
// retour au premier plan. En Play Store : back racine vers l'accueil TV.
fun playTvSwallowsVoiceAndSearchKeys(playStore: Boolean = true): Boolean = !playStore

fun playTvReconnectsDnsTunnelOnResume(playStore: Boolean = true): Boolean = !playStore

fun playTvRootBackToTvHome(playStore: Boolean = true): Boolean = playStore

// En Play Store, un back non géré sort de l'app tant que la navigation n'est pas composée.
fun playTvUnhandledBackLeavesApp(
    navigationComposed: Boolean,
    playStore: Boolean = true
): Boolean = playStore && !navigationComposed

/**
 * Every condition must hold. An open player blocks leaving even while the menu is shown.
 */
fun playTvBackOnMainMenuLeavesApp(
    mainMenuShown: Boolean,
    navigationActive: Boolean,
    playerOpen: Boolean,
    menuOwnsBack: Boolean,
    playStore: Boolean = true
): Boolean = playStore && mainMenuShown && navigationActive && !playerOpen && menuOwnsBack

// Gestionnaire racine actif en Play Store, hors lecteur et détail : au démarrage en mode choix,
// ou sur le menu principal avec la navigation active.
fun playTvRootBackHandlerEnabled(
    showStartup: Boolean,
    startupModeIsChoose: Boolean,
    mainMenuShown: Boolean,
    navigationActive: Boolean,
    playerOpen: Boolean,
    detailsOpen: Boolean,
    playStore: Boolean = true
): Boolean = playStore && !playerOpen && !detailsOpen &&
    (showStartup && startupModeIsChoose || !showStartup && mainMenuShown && navigationActive)

// Back sur le menu principal : depuis HOME sortie, ailleurs retour à l'accueil profil.
fun playTvRootBackAction(
    section: Section,
    mainMenuShown: Boolean,
    navigationActive: Boolean,
    playerOpen: Boolean,
    menuOwnsBack: Boolean,
    playStore: Boolean = true
): PlayTvRootBackAction {
    // This uses the same gate as playTvBackOnMainMenuLeavesApp. Section only matters once the gate
    // passes.
    if (!playTvBackOnMainMenuLeavesApp(mainMenuShown, navigationActive, playerOpen, menuOwnsBack, playStore)) {
        return PlayTvRootBackAction.NONE
    }
    return if (section == Section.HOME) PlayTvRootBackAction.LEAVE_APP else PlayTvRootBackAction.GO_PROFILE_HOME
}

// Au démarrage ou en section HOME : sortie ; ailleurs retour à l'accueil profil. NONE hors Play Store.
fun playTvRootBackHandlerAction(
    showStartup: Boolean,
    section: Section,
    playStore: Boolean = true
): PlayTvRootBackAction {
    if (!playStore) return PlayTvRootBackAction.NONE
    return if (showStartup || section == Section.HOME) {
        PlayTvRootBackAction.LEAVE_APP
    } else {
        PlayTvRootBackAction.GO_PROFILE_HOME
    }
}

fun playTvLeaveToTvHome(context: Context, nowMs: Long = SystemClock.uptimeMillis()) {
    // The first back arms and shows the hint. A second back on the same screen 120 ms to 2999 ms
    // later hides it and moves the task to back. A back under 120 ms later is ignored.
    when (playTvExitConfirm.onRootBack(nowMs)) {
        PlayTvExitConfirmResult.ARM -> PlayTvExitConfirmHint.show()
        PlayTvExitConfirmResult.IGNORE -> Unit
        PlayTvExitConfirmResult.LEAVE -> {
            PlayTvExitConfirmHint.hide()
            // runCatching keeps a failure of findActivity or moveTaskToBack from escaping. The
            // hint is already hidden by then.
            runCatching { context.findActivity()?.moveTaskToBack(true) }
        }
    }
}

// Arme la confirmation de sortie pour un écran donné et affiche l'indice.
fun playTvArmExitConfirm(screen: PlayTvRootBackScreen, nowMs: Long = SystemClock.uptimeMillis()) {
    // This arms for the screen passed in, not currentScreen. The next onRootBack only leaves if
    // currentScreen matches that screen.
    playTvExitConfirm.arm(nowMs, screen)
    PlayTvExitConfirmHint.show()
}

/**
 * This blocks only while playing with navigation inactive.
 */
fun playTvPlayerBlocksRootBack(playing: Boolean, navigationActive: Boolean): Boolean =
    playing && !navigationActive
