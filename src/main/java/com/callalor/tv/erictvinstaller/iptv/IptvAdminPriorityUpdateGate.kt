/*
 * Works out how much of a ten-minute grace window since the app's first install remains. The
 * install time comes from the package manager, and the wall clock is passed with it into a pure
 * calculation that can be tested with fixed times. The two playback checks return false whatever
 * they are given.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

/** Délai de grâce après la première installation (10 min). */
const val APP_FIRST_INSTALL_GRACE_MS = 10 * 60 * 1000L

/**
 * Any failure during the lookup yields 0, which the grace calculation treats as unknown, so no
 * grace remains.
 */
fun appFirstInstallTimeMs(context: Context): Long =
    runCatching {
        // API 33 and later take the flags object, and older levels use the deprecated int
        // overload.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.packageManager.getPackageInfo(
                context.packageName,
                PackageManager.PackageInfoFlags.of(0)
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0)
        }
        info.firstInstallTime
    }.getOrDefault(0L)

/** Délai de grâce restant depuis la première installation (0 si écoulé ou inconnu). */
fun appFirstInstallGraceRemainingMs(context: Context): Long =
    appFirstInstallGraceRemainingMs(appFirstInstallTimeMs(context), System.currentTimeMillis())

fun appFirstInstallGraceRemainingMs(firstInstallTimeMs: Long, nowMs: Long): Long {
    // Unknown times, or a clock set earlier than the install, give 0 rather than a negative or
    // oversized remainder.
    if (firstInstallTimeMs <= 0L || nowMs <= 0L || nowMs < firstInstallTimeMs) return 0L
    val elapsed = nowMs - firstInstallTimeMs
    if (elapsed >= APP_FIRST_INSTALL_GRACE_MS) return 0L
    // Example: installed 4 minutes ago gives 600000 − 240000 = 360000 ms left.
    return APP_FIRST_INSTALL_GRACE_MS - elapsed
}

fun shouldSuspendAppUpdateForPlayback(hasPlayback: Boolean): Boolean = false

fun shouldHideAppUpdateForPlayback(hasPlayback: Boolean): Boolean = false
