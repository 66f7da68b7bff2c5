package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.SharedPreferences
import android.os.Build

/**
 * Mode de résolution DNS (clé dns_resolver_mode), écrit dans les deux stores de préférences
 * (application et stockage protégé) ; la valeur du stockage protégé l'emporte à la lecture.
 */
object DnsResolverMode {
    private const val PREFS_INSTALLER = "erictv_installer"
    const val KEY_MODE = "dns_resolver_mode"
    const val MODE_INTEGRATED = "integre"

    private fun stores(context: Context): List<SharedPreferences> = listOfNotNull(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            context.createDeviceProtectedStorageContext().getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        } else null,
        runCatching { context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE) }.getOrNull(),
    ).distinct()

    /** Vrai quand le mode enregistré est « intégré » (résolveur de l'application). */
    fun isIntegrated(context: Context): Boolean {
        val mode = stores(context).firstNotNullOfOrNull { store ->
            runCatching { if (store.contains(KEY_MODE)) store.getString(KEY_MODE, null) else null }.getOrNull()
        }
        return mode?.trim()?.lowercase() == MODE_INTEGRATED
    }

    /** Écrit [mode] dans chaque store ; vrai seulement si chaque écriture a réussi. */
    fun writeMode(context: Context, mode: String): Boolean =
        stores(context).map { it.edit().putString(KEY_MODE, mode).commit() }.all { it }
}
