/*
 * Builds and keeps current a connectivity sample from four checks: network presence, validated
 * internet, recent resolver success and whether DNS is running. The composable samples once up
 * front, then polls in a loop and pushes each sample both into Compose state and into
 * AppConnectivitySnapshot.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import com.callalor.tv.erictvinstaller.EricMaxResolver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * If lastSuccessAgeMs throws, Long.MAX_VALUE is passed instead, so the resolver check sees the
 * largest possible age.
 */
fun sampleAppConnectivity(context: Context): AppConnectivitySample {
    return AppConnectivitySample(
        hasPresentNetwork(context),
        hasValidatedInternet(context),
        resolverRecentSuccess(
            runCatching { EricMaxResolver.lastSuccessAgeMs() }.getOrDefault(Long.MAX_VALUE)
        ),
        isDnsActuallyRunning(context)
    )
}

@Composable
fun rememberAppConnectivityState(context: Context): AppConnectivitySample {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Sampled synchronously on first composition and only again if context changes, so the
    // snapshot is published before the polling loop runs.
    val initial = remember(context) {
        sampleAppConnectivity(context).also { AppConnectivitySnapshot.publish(it) }
    }
    // The producer restarts when context or lifecycleOwner changes, and repeatOnLifecycle cancels
    // the loop below STARTED and resumes it later.
    val state = produceState(initial, context, lifecycleOwner) {
        // Re-sample every 2.5 s while the lifecycle is at least STARTED.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Sampling runs on Dispatchers.Default to keep the checks off the main thread.
                val sample = withContext(Dispatchers.Default) {
                    sampleAppConnectivity(context)
                }
                value = sample
                AppConnectivitySnapshot.publish(sample)
                delay(2500L)
            }
        }
    }
    return state.value
}
