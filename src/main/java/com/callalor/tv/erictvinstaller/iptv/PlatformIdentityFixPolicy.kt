/*
 * Sets the row budget for one identity-fix pass: zero during playback, and smaller on constrained
 * devices.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object PlatformIdentityFixPolicy {
    const val MAX_ROWS_PER_PASS = 300

    const val MAX_ROWS_PER_PASS_CONSTRAINED = 120

    fun passBudget(constrainedDevice: Boolean, playbackActive: Boolean): Int =
        if (playbackActive) 0
        else if (constrainedDevice) MAX_ROWS_PER_PASS_CONSTRAINED else MAX_ROWS_PER_PASS

    /**
     * Budget 120, handled 100 and page 50 give 20; an overspent budget gives 0.
     */
    fun pageSize(budget: Int, handled: Int, devicePageSize: Int): Int =
        (budget - handled).coerceAtMost(devicePageSize).coerceAtLeast(0)
}
