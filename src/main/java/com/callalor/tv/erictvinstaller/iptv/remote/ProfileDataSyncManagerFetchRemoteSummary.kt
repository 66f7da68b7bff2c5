/*
 * Fetches the remote package root without any version check and parses it into a summary,
 * returning null when no root arrives.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import android.content.Context

internal fun ProfileDataSyncManager.fetchRemoteSummary(context: Context): ProfileDataRemoteSummary? {
    val root = ProfileDataSyncManager.fetchRemotePackageRoot(context) ?: return null
    return ProfileDataSyncManager.parseSummary(context, root)
}
