package com.callalor.tv.erictvinstaller.iptv

/** Décision devant un délai dépassé du lecteur. */
enum class InlineTrailerTimeoutAction {
    /**
     * NOT_A_TIMEOUT covers every error code other than 1003. The others come from
     * playerTimeoutAction.
     */
    NOT_A_TIMEOUT,
    FAILURE,
    WAIT_FOR_RESUME,
    STOP_QUIETLY,
}
