package com.callalor.tv.erictvinstaller.iptv

/**
 * Demande de déverrouillage : on prend le hash voulu, et le callback à exécuter une fois
 * le PIN correctement saisi.
 */
internal data class PinUnlockRequest(
    val expectedHash: String,
    val onUnlocked: () -> Unit,
)
