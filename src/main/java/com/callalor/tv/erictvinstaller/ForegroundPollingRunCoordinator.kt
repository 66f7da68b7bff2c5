package com.callalor.tv.erictvinstaller

internal class ForegroundPollingRunCoordinator {
    private var runInFlight = false

    @Synchronized
    fun requestStart(): Boolean {
        if (runInFlight) return false
        runInFlight = true
        return true
    }

    @Synchronized
    fun onRunFinished() {
        runInFlight = false
    }
}
