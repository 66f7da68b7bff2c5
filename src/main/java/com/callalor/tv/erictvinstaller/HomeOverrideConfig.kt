/*
 * Keeps two HOME override settings, a compat-enabled flag and a pause deadline in epoch
 * milliseconds, under the shared preferences name PREFS. Each setter writes the
 * credential-protected store and, on API 24 and later, the device-protected store too. Each getter
 * prefers the device-protected copy when it holds the key and otherwise reads the
 * credential-protected one, defaulting to false or 0. shouldOverrideNow joins both settings: the
 * override applies only when enabled and not paused.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.os.Build

object HomeOverrideConfig {
    const val PREFS = "erictv_installer"
    const val KEY_HOME_COMPAT_ENABLED = "home_compat_enabled"
    private const val KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS = "home_override_paused_until_ms"

    fun isCompatEnabled(context: Context): Boolean {
        val cpPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

        // Prefer a device-protected storage read when available.
        if (Build.VERSION.SDK_INT >= 24) {
            val dpCtx = context.createDeviceProtectedStorageContext()
            val dpPrefs = dpCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            // The contains check lets a missing device-protected key fall through to the
            // credential-protected value instead of reading as false.
            if (dpPrefs.contains(KEY_HOME_COMPAT_ENABLED)) {
                return dpPrefs.getBoolean(KEY_HOME_COMPAT_ENABLED, false)
            }
        }

        return cpPrefs.getBoolean(KEY_HOME_COMPAT_ENABLED, false)
    }

    /**
     * Pause the HOME override for a while.
     *
     * Stored in both:
     * - credential-protected SharedPreferences (CP)
     * - device-protected SharedPreferences (DP, if available)
     */
    fun pauseOverride(context: Context, durationMs: Long) {
        // Negative durations clamp to 0, which ends the pause at once; for example, at now 1000
        // with durationMs 60000 the stored deadline is 61000.
        val until = System.currentTimeMillis() + durationMs.coerceAtLeast(0L)
        setPausedUntilMs(context, until)
    }

    fun clearOverridePause(context: Context) {
        // A deadline of 0 lies before any current clock reading, so isOverridePaused then returns
        // false.
        setPausedUntilMs(context, 0L)
    }

    fun isOverridePaused(context: Context): Boolean {
        val until = getPausedUntilMs(context)
        // The comparison is strictly greater, so a deadline equal to now already counts as
        // expired.
        return until > System.currentTimeMillis()
    }

    /**
     * Compat override should apply only if the user enabled it AND it is not temporarily paused.
     */
    fun shouldOverrideNow(context: Context): Boolean = isCompatEnabled(context) && !isOverridePaused(context)

    private fun getPausedUntilMs(context: Context): Long {
        val cpPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (Build.VERSION.SDK_INT >= 24) {
            val dpCtx = context.createDeviceProtectedStorageContext()
            val dpPrefs = dpCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            if (dpPrefs.contains(KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS)) {
                return dpPrefs.getLong(KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS, 0L)
            }
        }
        return cpPrefs.getLong(KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS, 0L)
    }

    private fun setPausedUntilMs(context: Context, untilMs: Long) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putLong(KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS, untilMs)
            .apply()
        // The device-protected copy is written too because getPausedUntilMs reads it first when it
        // is present.
        if (Build.VERSION.SDK_INT >= 24) {
            val dpCtx = context.createDeviceProtectedStorageContext()
            dpCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong(KEY_HOME_OVERRIDE_PAUSED_UNTIL_MS, untilMs)
                .apply()
        }
    }

    fun setCompatEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putBoolean(KEY_HOME_COMPAT_ENABLED, enabled)
            .apply()

        // Mirrors the flag into device-protected storage, which isCompatEnabled checks before the
        // credential-protected copy.
        if (Build.VERSION.SDK_INT >= 24) {
            val dpCtx = context.createDeviceProtectedStorageContext()
            dpCtx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HOME_COMPAT_ENABLED, enabled)
                .apply()
        }
    }
}
