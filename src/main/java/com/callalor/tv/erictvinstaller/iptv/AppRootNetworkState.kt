package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.callalor.tv.erictvinstaller.DnsConnectionDetector

/* État réseau échantillonné par la barre de connexion : réseau présent, Internet validé, DNS actif. */

private fun activeCapabilities(context: Context): NetworkCapabilities? = runCatching {
    val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
    cm?.activeNetwork?.let(cm::getNetworkCapabilities)
}.getOrNull()

/** An active network with Internet capability exists (validated or not). */
internal fun hasPresentNetwork(context: Context): Boolean =
    activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true

/** The system validated the active network's Internet access. */
internal fun hasValidatedInternet(context: Context): Boolean =
    activeCapabilities(context)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) == true

/** The DNS stack runs for real (intent, live service and coherent stamps), not only enabled. */
internal fun isDnsActuallyRunning(context: Context): Boolean =
    runCatching { DnsConnectionDetector.hasConfirmedActiveDnsSession(context) }.getOrDefault(false)
