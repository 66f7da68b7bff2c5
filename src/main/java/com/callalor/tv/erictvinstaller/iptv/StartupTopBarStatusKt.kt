/*
 * Builds the startup top bar status inside Compose. Connectivity comes from the shared
 * AppConnectivitySnapshot flow, falling back to a sample taken once per context while the flow
 * holds null. While the lifecycle is at least STARTED, a loop probes the DNS servers and folds
 * each ok count into a DnsProbeTrack. Each change to connectivity or to that track recomputes the
 * internet badge from its previous value. The version label is read from the package manager once
 * per context.
 */
@file:JvmName("StartupTopBarStatusKt")

package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay

@Composable
fun rememberStartupTopBarStatus(context: Context): StartupTopBarStatus {
    val observedConnectivity by AppConnectivitySnapshot.state.collectAsState()
    // Sampling once per context gives a non-null connectivity before the flow emits; any later
    // non-null flow value wins on the next line.
    val sampledConnectivity = remember(context) {
        AppConnectivitySnapshot.state.value ?: sampleAppConnectivity(context)
    }
    val connectivity = observedConnectivity ?: sampledConnectivity
    val lifecycleOwner = LocalLifecycleOwner.current
    // repeatOnLifecycle cancels the loop when the lifecycle drops below STARTED and restarts it on
    // the next start, while the produced track value is kept; a new lifecycleOwner restarts the
    // whole producer from an empty track.
    val dnsProbeState = produceState(DnsProbeTrack(), lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Probe the DNS servers repeatedly while started, spacing probes by the policy delay
            while (true) {
                val report = checkEricDnsServersForStatus()
                value = value.next(report.okCount)
                delay(dnsProbeDelayMs(value))
            }
        }
    }
    // Seeded from the sample with no DNS result, zero failures and PENDING as previous, so the
    // first frame has a badge before any probe finishes.
    val internetReady = remember(context) {
        mutableStateOf(
            internetBadgeState(
                networkPresent = sampledConnectivity.networkPresent,
                systemValidated = sampledConnectivity.systemValidated,
                resolverRecentSuccess = sampledConnectivity.resolverRecentSuccess,
                dnsNodesOk = null,
                consecutiveZero = 0,
                previous = InternetBadgeState.PENDING
            )
        )
    }
    // Reruns whenever connectivity or the probe track changes; passing the current badge as
    // previous lets internetBadgeState base its result on the prior state.
    LaunchedEffect(connectivity, dnsProbeState.value) {
        internetReady.value = internetBadgeState(
            networkPresent = connectivity.networkPresent,
            systemValidated = connectivity.systemValidated,
            resolverRecentSuccess = connectivity.resolverRecentSuccess,
            dnsNodesOk = dnsProbeState.value.lastOkCount,
            consecutiveZero = dnsProbeState.value.consecutiveZero,
            previous = internetReady.value
        )
    }
    val appVersionLabel = remember(context) {
        // Any exception from the lookup becomes an empty name, shown as "v?"; a versionName of "
        // 1.2 " is trimmed and becomes "v1.2".
        val versionName = runCatching {
            // API 33 and above use the PackageInfoFlags overload; older releases need the
            // deprecated int-flags overload.
            val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.packageManager.getPackageInfo(context.packageName, PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getPackageInfo(context.packageName, 0)
            }
            packageInfo.versionName.orEmpty().trim()
        }.getOrDefault("")
        if (versionName.isBlank()) "v?" else "v$versionName"
    }
    return StartupTopBarStatus(
        appVersionLabel = appVersionLabel,
        internetReady = internetReady.value,
        dnsStatusOk = dnsProbeState.value.badge,
        dnsStatusColor = Color(dnsBadgeColorArgb(dnsProbeState.value.badge))
    )
}
