package com.callalor.tv.erictvinstaller

import android.content.Context
import android.os.Build

/**
 * Lecture unique du mode moteur DNS.
 */
object DnsEngineSwitch {
    private const val PREFS_INSTALLER = "erictv_installer"
    const val KEY_DNS_ENGINE = "dns_engine"
    const val ENGINE_STABLE = "stable"
    /**
     * read() lowercases the stored value, so a stored "LEGACY" still selects legacy.
     */
    const val ENGINE_LEGACY = "legacy"

    /**
     * @return le moteur lu, en minuscules. Absence du flag, prefs illisibles ou
     *         lecture Direct Boot avant déverrouillage => Stable.
     */
    fun read(context: Context): String {
        // CE prefs cannot be read before the first unlock, so the lock state decides whether they
        // may be consulted.
        val userUnlocked = DirectBootGate.isUserUnlocked(context)
        val ctx = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createDeviceProtectedStorageContext()
        } else {
            null
        }
        val prefs = ctx?.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        return when {
            // A DPS value wins over CE even after unlock. A null stored string falls back to
            // stable.
            prefs?.contains(KEY_DNS_ENGINE) == true ->
                (prefs.getString(KEY_DNS_ENGINE, ENGINE_STABLE) ?: ENGINE_STABLE)
                    .lowercase()

            // While locked and with no DPS value, the result is stable without touching CE.
            !userUnlocked -> ENGINE_STABLE

            else -> {
                // Any failure opening or reading CE prefs yields stable.
                val cePrefs = runCatching {
                    context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                }.getOrNull() ?: return ENGINE_STABLE
                (runCatching {
                    cePrefs.getString(KEY_DNS_ENGINE, ENGINE_STABLE)
                }.getOrNull() ?: ENGINE_STABLE)
                    .lowercase()
            }
        }
    }

    /** Vrai seulement en mode Legacy explicite. */
    fun isLegacySelected(context: Context): Boolean = read(context) == ENGINE_LEGACY

    /** Écrit dns_running=false dans les prefs de [context], en ignorant les erreurs. */
    private fun forceRunningFalseWriteTo(context: Context) {
        // Errors are swallowed so that a failing store does not stop the other write. apply() is
        // asynchronous.
        runCatching {
            context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(DnsInstallerContract.KEY_DNS_RUNNING, false)
                .apply()
        }
    }

    /** Efface aussi le miroir DPS. */
    fun forceRunningFalse(context: Context) {
        forceRunningFalseWriteTo(context)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Both copies are cleared because readers OR the two stores, and a leftover true in
            // either would keep running true.
            forceRunningFalseWriteTo(context.createDeviceProtectedStorageContext())
        }
    }
}
