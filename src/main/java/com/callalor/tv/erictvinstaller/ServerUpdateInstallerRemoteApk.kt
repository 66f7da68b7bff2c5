/*
 * Fetches the update manifest JSON and parses it into the remote APK description, or null.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context

import com.callalor.tv.erictvinstaller.iptv.ServerUpdateRemoteApk
import com.callalor.tv.erictvinstaller.iptv.parseServerUpdateItem

internal fun fetchRemoteApk(appContext: Context): ServerUpdateRemoteApk? {
    val body = AppUpdateManifestRepository.getManifestJson(appContext) ?: return null
    // A parse failure becomes null, just like a missing manifest.
    return runCatching { parseServerUpdateItem(body) }.getOrNull()
}
