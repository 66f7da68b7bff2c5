/*
 * Marker interface whose nested data classes name the kinds of action a Block can carry.
 */
package com.callalor.tv.erictvinstaller

interface BlockAction {
    data class DownloadBackup(val url: String, val displayName: String) : BlockAction
    /**
     * Only localFileName is required; the other three fields default to null.
     */
    data class InstallApk(
        val localFileName: String,
        val packageNameHint: String? = null,
        val remoteFileNameContains: String? = null,
        val fallbackUrl: String? = null,
    ) : BlockAction
    data class TivimateRestore(val urlTemplate: String) : BlockAction
    data class OpenUri(val uri: String, val fallbackUrl: String? = null) : BlockAction
}
