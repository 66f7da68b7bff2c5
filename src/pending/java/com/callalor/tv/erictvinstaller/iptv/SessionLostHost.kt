package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteSessionRenewal

/**
 * Tente de renouveler la session distante ; toute exception est rendue
 * sous forme d'échec dans le [Result].
 */
internal fun renewSessionLost(appContext: Context): Result<RemoteSessionRenewal.Outcome> =
    try {
        Result.success(RemoteSessionRenewal.renewIfNeeded(appContext))
    } catch (failure: Throwable) {
        // Catching Throwable means Errors also come back as a failed Result instead of propagating
        // to the caller.
        Result.failure(failure)
    }
