package com.callalor.tv.erictvinstaller.iptv

// Action branchée sur back racine ; NONE laisse le back aux autres gestionnaires.
enum class PlayTvRootBackAction {
    /**
     * NONE leaves back to the other handlers. Every gate here returns it when it fails.
     */
    NONE,
    GO_PROFILE_HOME,
    LEAVE_APP
}
