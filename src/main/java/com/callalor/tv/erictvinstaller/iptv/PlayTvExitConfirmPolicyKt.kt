@file:JvmName("PlayTvExitConfirmPolicyKt")

package com.callalor.tv.erictvinstaller.iptv

// Fenêtre de confirmation de sortie et seuil sous lequel un second back est un doublon.
const val PLAY_TV_EXIT_CONFIRM_WINDOW_MS = 3000L
const val PLAY_TV_EXIT_CONFIRM_DUPLICATE_MS = 120L

// Classe l'écran de départ du back racine ; NONE quand le gestionnaire racine n'est pas actif.
fun playTvRootBackScreen(
    showStartup: Boolean,
    startupModeIsChoose: Boolean,
    section: Section,
    mainMenuShown: Boolean,
    navigationActive: Boolean,
    playerOpen: Boolean,
    detailsOpen: Boolean,
    playStore: Boolean = true
): PlayTvRootBackScreen {
    if (!playTvRootBackHandlerEnabled(
            showStartup,
            startupModeIsChoose,
            mainMenuShown,
            navigationActive,
            playerOpen,
            detailsOpen,
            playStore
        )
    ) return PlayTvRootBackScreen.NONE
    // Startup is checked before section. At startup the handler is only enabled in choose mode, so
    // STARTUP_CHOOSE wins whatever the section.
    if (showStartup) return PlayTvRootBackScreen.STARTUP_CHOOSE
    if (section == Section.HOME) return PlayTvRootBackScreen.HOME_MENU
    // With the handler enabled on the main menu but outside HOME, the screen still classifies as
    // NONE.
    return PlayTvRootBackScreen.NONE
}

// Singleton process (comme playTvRootBackPress).
val playTvExitConfirm = PlayTvExitConfirmPolicy()
