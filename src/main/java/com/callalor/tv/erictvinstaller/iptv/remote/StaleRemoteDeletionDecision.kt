package com.callalor.tv.erictvinstaller.iptv.remote

/**
 * Actions to take for a stale remote deletion flag.
 */
data class StaleRemoteDeletionDecision(
    val liftFlag: Boolean,
    val markTvPreferencesDirty: Boolean,
    val forcePush: Boolean
) {
    companion object {
        val NONE = StaleRemoteDeletionDecision(false, false, false)
        val LIFT = StaleRemoteDeletionDecision(true, true, true)
    }
}
