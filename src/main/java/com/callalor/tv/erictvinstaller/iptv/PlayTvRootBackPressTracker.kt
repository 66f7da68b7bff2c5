package com.callalor.tv.erictvinstaller.iptv

// Suit un appui back : arme au DOWN, rend l'action au UP du même appui.
class PlayTvRootBackPressTracker(
    private val duplicateMs: Long = PLAY_TV_EXIT_CONFIRM_DUPLICATE_MS
) {
    private var armedPressId: Long? = null
    private var armedAction = PlayTvRootBackAction.NONE

    // DOWN/UP séparés : le premier DOWN arme (sauf doublon dans duplicateMs), le UP du même
    // pressId non annulé rend l'action armée puis désarme. pressId identifie l'appui.
    fun onBackKey(
        down: Boolean,
        up: Boolean,
        action: PlayTvRootBackAction,
        pressId: Long,
        repeatCount: Int = 0,
        canceled: Boolean = false
    ): PlayTvRootBackAction {
        // Any action other than NONE is a back this tracker routes.
        val back = action != PlayTvRootBackAction.NONE
        if (down) {
            if (repeatCount == 0) {
                if (!back) {
                    disarm()
                } else if (!isDuplicateDown(pressId)) {
                    arm(pressId, action)
                }
            } else {
                // Key-repeat : l'armement n'est gardé que pour le même appui avec une action ;
                // sinon désarme.
                if (back) {
                    if (armedPressId != pressId) disarm()
                } else {
                    disarm()
                }
            }
            // DOWN never routes an action; only UP does.
            return PlayTvRootBackAction.NONE
        }
        if (up) {
            // A canceled UP, an action now NONE, or an UP from another press routes nothing. Every
            // UP disarms.
            val routed = if (canceled || !back || armedPressId != pressId) {
                PlayTvRootBackAction.NONE
            } else {
                armedAction
            }
            disarm()
            return routed
        }
        // An event that is neither DOWN nor UP leaves the state untouched.
        return PlayTvRootBackAction.NONE
    }

    /**
     * Boolean form: leaveState maps to LEAVE_APP, and the result is true when an UP routes it.
     */
    fun onBackKey(
        down: Boolean,
        up: Boolean,
        leaveState: Boolean,
        pressId: Long,
        repeatCount: Int = 0,
        canceled: Boolean = false
    ): Boolean = onBackKey(
        down = down,
        up = up,
        action = if (leaveState) PlayTvRootBackAction.LEAVE_APP else PlayTvRootBackAction.NONE,
        pressId = pressId,
        repeatCount = repeatCount,
        canceled = canceled
    ) != PlayTvRootBackAction.NONE

    private fun isDuplicateDown(pressId: Long): Boolean {
        val armed = armedPressId ?: return false
        val elapsed = pressId - armed
        // The range is half-open. If armed at 5000, ids 5000 to 5119 are duplicates; an earlier id
        // is not.
        return elapsed in 0 until duplicateMs
    }

    private fun arm(pressId: Long, action: PlayTvRootBackAction) {
        armedPressId = pressId
        armedAction = action
    }

    private fun disarm() {
        armedPressId = null
        armedAction = PlayTvRootBackAction.NONE
    }
}
