/*
 * Bundles eleven Compose state holders into one object: connection state, double-connection
 * dialog, banner and acknowledgement flags, a pending launch action, initial-focus flags and a
 * playlist id.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

/**
 * Each property is the same state object the caller passed in, so a write through the bundle
 * reaches every reader of that state.
 */
class AppRootConnectionStateBundle(
    val serverConnectionsStateState: MutableState<ServerConnectionsState>,
    val doubleConnectionDialogState: MutableState<DoubleConnectionInfo?>,
    val doubleConnectionAcknowledgedState: MutableState<Boolean>,
    val doubleConnectionBannerVisibleState: MutableState<Boolean>,
    val doubleConnectionLectureAcknowledgedState: MutableState<Boolean>,
    val connectionCounterForegroundPulseState: MutableIntState,
    val doubleConnectionLastRedAtMsState: MutableState<Long?>,
    val pendingLaunchActionState: MutableState<(() -> Unit)?>,
    val vodInitialFocusAppliedState: MutableState<Boolean>,
    val seriesInitialFocusAppliedState: MutableState<Boolean>,
    val homeEngineCachePlaylistIdState: MutableState<String?>
)
