/*
 * Returns a delay of 10 s when idle, which takes precedence over low power; otherwise 3 s on low
 * power, else 2 s.
 */
@file:JvmName("StartupBackgroundIdentityBudgetKt")

package com.callalor.tv.erictvinstaller.iptv

internal fun startupBackgroundIdentityDelayMs(lowPower: Boolean, idle: Boolean): Long = when {
    idle -> 10_000L
    lowPower -> 3_000L
    else -> 2_000L
}
