package com.callalor.tv.erictvinstaller

internal class ForegroundNetworkSession(
    private val gate: ForegroundNetworkPollingGate,
    private val generation: Long,
) {
    val isActive: Boolean get() = gate.isSessionActive(generation)

    fun runIfActive(action: () -> Unit): Boolean =
        gate.runIfSessionActive(generation, action)

    fun registerCancellation(cancel: () -> Unit): (() -> Unit)? =
        gate.registerCancellation(generation, cancel)
}
