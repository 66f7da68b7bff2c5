package com.callalor.tv.erictvinstaller.iptv

import androidx.media3.common.C
import androidx.media3.exoplayer.upstream.DefaultLoadErrorHandlingPolicy
import androidx.media3.exoplayer.upstream.LoadErrorHandlingPolicy

/**
 * Politique EricTV au-dessus de Media3 [DefaultLoadErrorHandlingPolicy].
 *
 * [strict] débrayé : retry par défaut de Media3.
 *
 * [strict] armé : aucun retry, le premier échec de chargement remonte tel quel.
 */
class ExoChainedPieceLoadErrorPolicy(minimumLoadableRetryCount: Int) :
    DefaultLoadErrorHandlingPolicy(minimumLoadableRetryCount) {

    /**
     * Volatile, so a change to strict from another thread is seen by the loading thread.
     */
    @Volatile
    var strict: Boolean = true

    override fun getRetryDelayMsFor(loadErrorInfo: LoadErrorHandlingPolicy.LoadErrorInfo): Long {
        if (!strict) {
            return super.getRetryDelayMsFor(loadErrorInfo)
        }
        // TIME_UNSET tells Media3 not to retry, so the error goes straight to the player.
        return C.TIME_UNSET
    }
}
