/*
 * Drives the one-time permission setup once the system is confirmed. Each call handles at most one
 * missing permission and then returns, so setup can only finish on a later call in which both
 * checks pass. Only then is setup marked done, both in state and in prefs under perm_setup_done.
 */
package com.callalor.tv.erictvinstaller

import android.Manifest
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import android.widget.Toast
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import com.callalor.tv.erictvinstaller.install.ApkInstaller
import kotlinx.coroutines.delay

internal suspend fun BlocksScreen(
    systemConfirmed: Boolean,
    activity: MainActivity,
    prefs: SharedPreferences,
    permSetupDone: MutableState<Boolean>,
    permFlowInProgress: MutableState<Boolean>,
    lastUnknownSettingsLaunchTick: MutableIntState,
    permResumeTick: MutableIntState,
) {

    if (systemConfirmed) {
        if (permSetupDone.value) return
        val needsUnknown = !ApkInstaller.canInstallUnknownApps(activity)
        // The storage write permission is only checked on API 28 (P) and below.
        val needsLegacyWrite =
            Build.VERSION.SDK_INT <= Build.VERSION_CODES.P &&
                ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED

        if (needsUnknown || needsLegacyWrite) {
            permFlowInProgress.value = true

            // The legacy write permission is requested first; the unknown-apps step waits for a
            // later call.
            if (needsLegacyWrite) {
                activity.ensureLegacyWritePermission()
                return
            }

            if (needsUnknown) {
                // Open Settings at most once per resume cycle
                if (lastUnknownSettingsLaunchTick.intValue == permResumeTick.intValue) {
                    return
                }
                // Example: with permResumeTick 3 and lastUnknownSettingsLaunchTick 2, Settings
                // opens and the last tick becomes 3. Another call at tick 3 returns above, until a
                // resume raises the tick to 4.
                lastUnknownSettingsLaunchTick.intValue = permResumeTick.intValue
                Toast.makeText(
                    activity,
                    "Autorise l’installation d’applications externes pour Studio Nova, puis reviens ici.",
                    Toast.LENGTH_LONG
                ).show()
                    delay(250)
                ApkInstaller.openUnknownAppsSettings(activity)
                return
            }
        }

        // Reached only when neither permission is missing, and permFlowInProgress is cleared only
        // here.
        permSetupDone.value = true
        prefs.edit { putBoolean("perm_setup_done", true) }
        permFlowInProgress.value = false
    }
}
