/*
 * Names eight reset profiles as plain constants, with no data or behaviour attached.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Profil de réinitialisation locale.
 */
enum class SharedLiveResetProfile {
    COMPETING_CLEAR,
    UHD_BLOCK_ACTIONS,
    UHD_BLOCK_LIFECYCLE,
    SWAP_RECOVERY,
    SWAP_RETURN,
    KEEP_ACTIVE_TEARDOWN,
    WARM_PAUSE_EXPIRE,
    BACKGROUND,
}
