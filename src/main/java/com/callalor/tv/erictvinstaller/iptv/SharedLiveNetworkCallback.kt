/*
 * Listens for connectivity changes and reports a restored network to onNetworkRestoredOnMain on
 * the main dispatcher. It passes along the shared playback, preview, section, playing and
 * underrun-job state it was built with. Two events trigger this: every onAvailable, and a
 * capabilities change that moves a known network from unvalidated to internet-validated. The
 * per-network validation map makes the second case fire once per transition, not on every
 * capabilities update. onLost clears a network's entry in that map.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

import kotlin.jvm.internal.Ref

internal class SharedLiveNetworkCallback(
    private val scope: CoroutineScope,
    private val playbackState: AppRootPlaybackUiState,
    private val lastRestoreActionAtMs: Ref.LongRef,
    private val livePreviewState: MutableState<LivePreviewState?>,
    private val sectionState: MutableState<Section>,
    private val playingState: MutableState<PlayingItem?>,
    private val underrunConfirmJob: Ref.ObjectRef<Job?>,
    private val currentSharedLiveActions: State<AppRootSharedLiveActions>
) : ConnectivityManager.NetworkCallback() {
    /**
     * Holds the last validation result seen for each network. A missing entry means no
     * capabilities have been seen yet, so a network's first update never counts as a restore.
     */
    private val validatedByNetwork = HashMap<Network, Boolean>()

    override fun onAvailable(network: Network) {
        // Callbacks may arrive off the main thread, so the state work is moved to Main. The
        // immediate dispatcher runs it at once when already on Main.
        scope.launch(Dispatchers.Main.immediate) {
            onNetworkRestoredOnMain(
                playbackState = playbackState,
                lastRestoreActionAtMs = lastRestoreActionAtMs,
                livePreviewState = livePreviewState,
                sectionState = sectionState,
                playingState = playingState,
                underrunConfirmJob = underrunConfirmJob,
                scope = scope,
                currentSharedLiveActions = currentSharedLiveActions,
                reason = "onAvailable"
            )
        }
    }

    override fun onLost(network: Network) {
        // Dropping the entry makes the network's next capabilities update count as first-seen.
        validatedByNetwork.remove(network)
    }

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        val validated = networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Only a network previously seen as unvalidated counts as restored.
        val wasUnvalidated = validatedByNetwork.put(network, validated) == false
        // For example, if put returns false and validated is now true, the restore fires. A later
        // true-to-true update returns true and does nothing.
        if (wasUnvalidated && validated) {
            scope.launch(Dispatchers.Main.immediate) {
                onNetworkRestoredOnMain(
                    playbackState = playbackState,
                    lastRestoreActionAtMs = lastRestoreActionAtMs,
                    livePreviewState = livePreviewState,
                    sectionState = sectionState,
                    playingState = playingState,
                    underrunConfirmJob = underrunConfirmJob,
                    scope = scope,
                    currentSharedLiveActions = currentSharedLiveActions,
                    reason = "validated"
                )
            }
        }
    }
}
