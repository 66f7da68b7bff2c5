package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.BuildConfig
import com.callalor.tv.erictvinstaller.fetchRemoteApk

/**
 * Asks the updates server (updates.json, this app's item) for a newer build of the player: null
 * when none is newer than the installed one. The prompt is mandatory when the installed build is
 * below the item's minVersionCode and the offered one reaches it ([ericEvasionUpdateIsMandatory]);
 * its signature changes with each published file (version and date).
 */
suspend fun fetchAppUpdatePrompt(context: Context): AppUpdatePrompt? {
    val remote = fetchRemoteApk(context.applicationContext) ?: return null
    val installedCode = BuildConfig.VERSION_CODE.toLong()
    if (remote.versionCode <= installedCode) return null
    val versionLabel = remote.versionName ?: remote.versionCode.toString()
    val mandatory = ericEvasionUpdateIsMandatory(installedCode, remote.versionCode, remote.minVersionCode)
    return AppUpdatePrompt(
        versionLabel = versionLabel,
        installedLabel = BuildConfig.VERSION_NAME,
        detail = if (mandatory) {
            "La version $versionLabel est obligatoire : la version installée (${BuildConfig.VERSION_NAME}) n'est plus prise en charge."
        } else {
            "La version $versionLabel est disponible (installée : ${BuildConfig.VERSION_NAME})."
        },
        signature = 31L * remote.versionCode + remote.updatedAt,
        mandatory = mandatory
    )
}
