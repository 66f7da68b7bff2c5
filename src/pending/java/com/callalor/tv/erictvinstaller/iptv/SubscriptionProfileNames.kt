package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileSyncV2Manager
import kotlin.coroutines.cancellation.CancellationException

/** Noms de profils par clé d’abonnement depuis l’API v2, ou null en cas d’échec. */
private suspend fun fetchSubscriptionProfileNames(appContext: Context): Map<String, List<String>>? =
    runCatching {
        // runCatching turns any exception into null; cancellation is rethrown so callers can
        // tell failure from cancellation.
        ProfileSyncV2Manager.fetchServerProfileNamesBySubscriptionKey(appContext.applicationContext)
    }.onFailure { if (it is CancellationException) throw it }.getOrNull()
