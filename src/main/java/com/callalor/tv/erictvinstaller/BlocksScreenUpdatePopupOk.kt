/*
 * Renders the OK button of the update popup. A click hides the popup and records the remote
 * manifest version and the update signature in prefs as last seen, each only when it is non-null.
 * It then either opens the installer update or moves focus to the first block flagged as updated,
 * never both.
 */
package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

internal class BlocksScreenUpdatePopupOk(
    private val activity: MainActivity,
    private val prefs: SharedPreferences,
    private val onOpenInstallerUpdate: () -> Unit,
    private val blocks: List<Block>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val focusRequesters: List<FocusRequester>,
    private val showUpdatePopup: MutableState<Boolean>,
    private val remoteManifestVersion: MutableState<Long?>,
    private val updatePopupSig: MutableState<Long?>,
    private val installerHasUpdate: MutableState<Boolean>,
    private val updateById: MutableState<Map<Int, Boolean>>,
) {
    @Composable
    operator fun invoke() {
        activity.FocusButton(
            "OK",
            onClick = remember(prefs, onOpenInstallerUpdate, blocks, scope, listState, focusRequesters) {
                fun onOkClicked() {
                    // The popup is hidden before anything else, so it closes even when no later
                    // step applies.
                    MainActivity.blocksScreenSetShowUpdatePopup(showUpdatePopup, false)
                    // A null version writes nothing, and the previously stored value stays in
                    // place.
                    MainActivity.blocksScreenRemoteManifestVersion(remoteManifestVersion)?.let { rv ->
                        prefs.edit().putLong("last_seen_manifest_version", rv).apply()
                    }
                    MainActivity.blocksScreenUpdatePopupSig(updatePopupSig)?.let { sig ->
                        prefs.edit().putLong("last_seen_update_sig", sig).apply()
                    }
                    // An installer update takes precedence: in that case focus is not moved to any
                    // block.
                    if (MainActivity.blocksScreenInstallerHasUpdate(installerHasUpdate)) {
                        onOpenInstallerUpdate()
                    } else {
                        // The first match follows the order of blocks. Ids missing from the map,
                        // or mapped to false, are skipped. For example, with blocks whose ids are
                        // [3, 5, 7] and a map of {5: false, 7: true}, the index is 2.
                        val firstIdx = blocks.indexOfFirst {
                            MainActivity.blocksScreenUpdateById(updateById)[it.id] == true
                        }
                        // When no block is flagged, focus is left unchanged.
                        if (firstIdx >= 0) MainActivity.blocksScreenFocusBlockAfterDialog(
                            blocks,
                            scope,
                            listState,
                            focusRequesters,
                            firstIdx,
                        )
                    }
                }
                { onOkClicked() }
            },
        )
    }
}
