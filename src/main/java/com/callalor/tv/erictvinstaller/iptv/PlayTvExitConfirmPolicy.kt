/*
 * Decides what a root back press does. The first press arms a timed window for the current screen.
 * A later press on that same screen inside the window leaves, unless it comes within the duplicate
 * threshold, in which case it is ignored. Screen updates must reach onScreenChanged so that a
 * pending arm is dropped.
 */
package com.callalor.tv.erictvinstaller.iptv

// Fenêtre configurable : « armé + dans la fenêtre + même écran → LEAVE (IGNORE si doublon), sinon ARM ».
class PlayTvExitConfirmPolicy(
    private val windowMs: Long = PLAY_TV_EXIT_CONFIRM_WINDOW_MS,
    private val duplicateMs: Long = PLAY_TV_EXIT_CONFIRM_DUPLICATE_MS
) {
    private var armedAtMs = NOT_ARMED
    private var armedScreen = PlayTvRootBackScreen.NONE
    var currentScreen = PlayTvRootBackScreen.NONE
        private set

    fun isArmed(nowMs: Long): Boolean =
        armedAtMs != NOT_ARMED &&
            nowMs >= armedAtMs &&
            nowMs - armedAtMs < windowMs

    fun onRootBack(nowMs: Long): PlayTvExitConfirmResult =
        if (isArmed(nowMs) && armedScreen == currentScreen) {
            // With the defaults, armed at 1000: a press at 1050 gives IGNORE, 2000 gives LEAVE,
            // and 4000 arms again.
            if (nowMs - armedAtMs < duplicateMs) {
                PlayTvExitConfirmResult.IGNORE
            } else {
                disarm()
                PlayTvExitConfirmResult.LEAVE
            }
        } else {
            arm(nowMs, currentScreen)
            PlayTvExitConfirmResult.ARM
        }

    fun arm(nowMs: Long, screen: PlayTvRootBackScreen) {
        armedAtMs = nowMs
        armedScreen = screen
    }

    // Écran différent de celui armé → désarme ; retourne vrai si un armement a été annulé.
    fun onScreenChanged(screen: PlayTvRootBackScreen): Boolean {
        currentScreen = screen
        if (armedAtMs != NOT_ARMED && screen != armedScreen) {
            disarm()
            return true
        }
        return false
    }

    fun disarm() {
        armedAtMs = NOT_ARMED
        armedScreen = PlayTvRootBackScreen.NONE
    }

    private companion object {
        /**
         * An arm time of exactly -1 would read as unarmed.
         */
        const val NOT_ARMED = -1L
    }
}
