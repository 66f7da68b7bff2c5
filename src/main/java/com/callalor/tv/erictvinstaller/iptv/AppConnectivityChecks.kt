package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

/** Vrai si le système a un réseau actif avec accès Internet déclaré. */
fun hasPresentNetwork(context: Context): Boolean = runCatching {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
}.getOrDefault(false)

/** Vrai si le réseau actif est validé par le système (accès Internet vérifié). */
fun hasValidatedInternet(context: Context): Boolean = runCatching {
    val cm = context.getSystemService(ConnectivityManager::class.java) ?: return false
    val caps = cm.getNetworkCapabilities(cm.activeNetwork ?: return false) ?: return false
    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
}.getOrDefault(false)
