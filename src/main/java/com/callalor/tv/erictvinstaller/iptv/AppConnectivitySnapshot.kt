/*
 * Keeps the latest published connectivity sample in a StateFlow, which stays null until the first
 * publish; each publish replaces the previous value.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Derniers signaux de santé réseau publiés.
 */
object AppConnectivitySnapshot {
    private val mutable = MutableStateFlow<AppConnectivitySample?>(null)
    val state: StateFlow<AppConnectivitySample?> = mutable

    fun publish(value: AppConnectivitySample) {
        mutable.value = value
    }
}
