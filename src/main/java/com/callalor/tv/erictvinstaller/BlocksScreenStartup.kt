/*
 * Runs the full refresh for the module list. It clears the auto-help and done-snapshot state,
 * rescans local meta for each block, fetches the remote manifest and applies it, sets the
 * installer update flag, and then hands the resulting states to maybeQueueUpdatePopup. The same
 * per-module maps flow through refreshLocalMeta and applyRemoteUpdates, so the remote step sees
 * the freshly scanned local values. Compared with BlocksScreenObserver.kt, it adds the reset and
 * the local scan at the front.
 */
package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * Suspend overload of BlocksScreen with the widest parameter list of the three; it must be called
 * from a coroutine.
 */
internal suspend fun BlocksScreen(
    activity: MainActivity,
    blocks: List<Block>,
    doneById: MutableState<Map<Int, Boolean>>,
    existsById: MutableState<Map<Int, Boolean>>,
    infoById: MutableState<Map<Int, String>>,
    versionStatusById: MutableState<Map<Int, VersionStatus>>,
    fileStateById: MutableState<Map<Int, LocalFileState>>,
    sourceById: MutableState<Map<Int, SourceBadgeState>>,
    remoteManifestVersion: MutableState<Long>,
    remoteInfoById: MutableState<Map<Int, String>>,
    updateById: MutableState<Map<Int, Boolean>>,
    prefs: SharedPreferences,
    updatesJson: String,
    apkBase: String,
    prevDoneSnapshot: MutableState<Map<Int, Boolean>?>,
    autoHelpQueue: MutableState<List<Block>>,
    autoHelpBlock: MutableState<Block?>,
    initialHelpShown: MutableState<Boolean>,
    installerUrl: String,
    installerHasUpdate: MutableState<Boolean>,
    pendingUpdatePopupLines: MutableState<List<String>>,
    pendingUpdatePopupVersion: MutableState<Long?>,
    pendingUpdatePopupSig: MutableState<Long?>,
) {
            // Resets the previous done snapshot, the auto-help queue and current block, and the
            // initial-help flag before any scan, so nothing from an earlier run carries into this
            // one.
            prevDoneSnapshot.value = null
            autoHelpQueue.value = emptyList()
            autoHelpBlock.value = null
            initialHelpShown.value = false

            // ✅ 1) Local scan (existence/info/done + version/file + source)
            MainActivity.refreshLocalMeta(
                blocks = blocks,
                activity = activity,
                prefs = prefs,

                existsById = existsById,
                infoById = infoById,
                doneById = doneById,

                versionStatusById = versionStatusById,
                fileStateById = fileStateById,
                sourceById = sourceById
            )

            // ✅ 2) AUTO remote fetch + apply updates
            val remote = MainActivity.fetchRemoteManifestAuto(
                activity = activity,
                updatesJson = updatesJson,
                apkBase = apkBase,
                blocks = blocks
            )

            // Runs after refreshLocalMeta and receives the same existsById, infoById, doneById,
            // versionStatusById, fileStateById and sourceById states that it just wrote.
            MainActivity.applyRemoteUpdates(
                activity = activity,
                blocks = blocks,

                updateById = updateById,
                remoteInfoById = remoteInfoById,
                remoteManifestVersion = remoteManifestVersion,

                prefs = prefs,

                existsById = existsById,
                infoById = infoById,
                doneById = doneById,

                versionStatusById = versionStatusById,
                fileStateById = fileStateById,
                sourceById = sourceById,

                remoteManifest = remote
            )

            // Compute whether the installer itself has an update
            installerHasUpdate.value = MainActivity.computeInstallerHasUpdate(activity, installerUrl)

            // Popup "modules à jour"
            MainActivity.maybeQueueUpdatePopup(
                blocks = blocks,
                prefs = prefs,
                installerHasUpdate = installerHasUpdate,

                updateById = updateById,
                remoteManifestVersion = remoteManifestVersion,

                pendingUpdatePopupLines = pendingUpdatePopupLines,
                pendingUpdatePopupVersion = pendingUpdatePopupVersion,
                pendingUpdatePopupSig = pendingUpdatePopupSig
            )
    }
