/*
 * Refreshes the remote side of the module list. It fetches the remote manifest for blocks and
 * passes it, with every per-module state map, to applyRemoteUpdates. It then stores the
 * installer's own update flag and hands the resulting states to maybeQueueUpdatePopup. The calls
 * run one after another, so each step sees the states written by the step before it. Unlike the
 * startup routine in BlocksScreenStartup.kt, this one does no local scan and does not reset help
 * or snapshot state.
 */
package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/**
 * One of three top-level BlocksScreen overloads in this package, told apart only by their
 * parameter lists; because it is suspend, it must be called from a coroutine.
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
    installerUrl: String,
    installerHasUpdate: MutableState<Boolean>,
    pendingUpdatePopupLines: MutableState<List<String>>,
    pendingUpdatePopupVersion: MutableState<Long?>,
    pendingUpdatePopupSig: MutableState<Long?>,
) {
                    // Remote manifest (used to compute per-module update availability)
                    val remote = MainActivity.fetchRemoteManifestAuto(activity, updatesJson, apkBase, blocks)
                    // Must run before maybeQueueUpdatePopup, which receives updateById and
                    // remoteManifestVersion, the same states given to this call.
                    MainActivity.applyRemoteUpdates(
                        activity, blocks,
                        updateById, remoteInfoById,
                        remoteManifestVersion,
                        prefs,
                        existsById, infoById, doneById,
                        versionStatusById, fileStateById, sourceById,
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
