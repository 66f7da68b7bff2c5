/*
 * Times a key hold from keyDown to keyUp to choose a click or a long press.
 */
package com.callalor.tv.erictvinstaller.iptv

class StartupProfilePressGesture(private val longPressMs: Long) {
    private var downAtMs: Long? = null

    fun keyDown(eventTimeMs: Long, enabled: Boolean = true, isRepeat: Boolean = false) {
        if (!enabled) {
            cancel()
            return
        }
        // Repeats and later downs never restart the timer.
        if (downAtMs == null && !isRepeat) {
            downAtMs = eventTimeMs
        }
    }

    fun keyUp(eventTimeMs: Long, enabled: Boolean = true): StartupProfilePressAction {
        val startedAtMs = downAtMs
        cancel()
        // A disabled press, an up with no prior down, or an up timed before the down yields NONE.
        if (!enabled || startedAtMs == null || eventTimeMs < startedAtMs) {
            return StartupProfilePressAction.NONE
        }
        // With longPressMs 500, a 600 ms hold gives LONG_PRESS and a 300 ms hold gives CLICK.
        return if (eventTimeMs - startedAtMs >= longPressMs) {
            StartupProfilePressAction.LONG_PRESS
        } else {
            StartupProfilePressAction.CLICK
        }
    }

    fun cancel() {
        downAtMs = null
    }
}
