package com.callalor.tv.erictvinstaller.iptv.remote

/** Résultat d'un reset de l'appareil. */
internal data class DeviceResetResult(
    val ok: Boolean,
    val message: String,
    val version: Long = 0L,
)
