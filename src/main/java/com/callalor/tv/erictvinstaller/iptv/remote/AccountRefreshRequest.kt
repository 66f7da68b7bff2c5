package com.callalor.tv.erictvinstaller.iptv.remote

/** Demande de synchronisation du compte ; seq croît à chaque nouvelle demande. */
data class AccountRefreshRequest(
    val seq: Long,
    val reason: String,
    val atMs: Long,
    /**
     * Autorise la demande à être servie par une pull réussie à partir de [atMs]
     * (voir AccountRefreshSignal.servedByLaterPull).
     */
    val reuseInFlightPull: Boolean = false
)
