/*
 * Runs RemoteBootstrapManager's internal bootstrap and preferences pull on the IO dispatcher and
 * returns its Boolean, always passing true as the final argument.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun pullBootstrapAndPreferences(
    context: Context,
    clientId: String,
    deviceId: String,
    profileId: String
): Boolean =
    withContext(Dispatchers.IO) {
        RemoteBootstrapManager.pullBootstrapAndPreferencesInternal(context, clientId, deviceId, profileId, true)
    }
