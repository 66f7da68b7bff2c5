/*
 * Logs one health action per call under SharedLiveSimplePolicy.LOG_TAG; a null channel id prints
 * as -1.
 */
@file:JvmName("SharedLiveSimplePolicyKt")

package com.callalor.tv.erictvinstaller.iptv

import android.util.Log

fun logSharedLiveSimpleAction(cause: String, action: String, attempt: Int, streamId: Int?) {
    Log.i(
        SharedLiveSimplePolicy.LOG_TAG,
        "SANTE cause=$cause action=$action essai=$attempt chaine=${streamId ?: -1}",
    )
}
