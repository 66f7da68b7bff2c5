/*
 * Builds a suffix that identifies the device for outgoing User-Agent strings, using Build fields,
 * a stored remote device id and a Fire TV check, and appends it to a base User-Agent unless this
 * installation has turned it off. install stores the context that every other public method uses
 * by default, so it should run before calls that omit a context. The disabled flag is kept in
 * SharedPreferences so it survives restarts. Both the flag and the finished suffix are cached in
 * volatile fields after they are first worked out.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Build
import android.util.Log

/**
 * Identification du boitier dans le User-Agent sortant.
 *
 * Format du suffixe ajoute :
 *   `Box/{fabricant-modele} Device/{device} Android/{version}-API{sdk} [FireTV/1] App/34.94.3494{identifiant}`
 *
 * Le suffixe peut etre desactive pour cette installation (SharedPreferences) ;
 * le User-Agent est alors envoye nu.
 */
object DeviceUserAgent {

    private const val PREFS_NAME = ""

    /** Drapeau persistant : suffixe desactive pour cette installation. */
    private const val KEY_SUFFIX_DISABLED = "device_user_agent_suffix_disabled"

    /**
     * Checked after lowercasing, so operator words in any letter case are dropped from model and
     * device tokens.
     */
    private val ISP_WORDS = setOf(
        "", "orange", "free", "freebox", "bouygues", "bbox", "livebox",
        "canal", "telecom", "proximus", "swisscom", "sunrise", "", "telenet",
    )

    /**
     * Holds the application context instead of the caller's context, so keeping it here does not
     * hold on to an activity.
     */
    @Volatile private var appContext: Context? = null
    @Volatile private var suffixCache: String? = null
    @Volatile private var suffixDisabledCache: Boolean? = null

    fun install(context: Context) {
        appContext = context.applicationContext
    }

    /**
     * Reads preferences only while the cache is empty. A null context or any exception counts as
     * false, and that result is cached as well.
     */
    fun isSuffixDisabled(context: Context? = appContext): Boolean {
        suffixDisabledCache?.let { return it }
        val disabled = runCatching {
            context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getBoolean(KEY_SUFFIX_DISABLED, false)
        }.getOrNull() ?: false
        suffixDisabledCache = disabled
        return disabled
    }

    /**
     * Desactive le suffixe long pour CETTE installation uniquement (jamais tout le parc).
     */
    fun disableSuffix(reason: String, context: Context? = appContext) {
        // The early return means an installation that is already disabled writes and logs nothing
        // again. The cache is set before the write, so this process stops adding the suffix even
        // if the write fails.
        if (isSuffixDisabled(context)) return
        suffixDisabledCache = true
        runCatching {
            context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.edit()
                ?.putBoolean(KEY_SUFFIX_DISABLED, true)
                ?.apply()
        }
        Log.w(
            "EricTV.Reseau",
            "UA_SUFFIX_DISABLED raison=$reason " +
                "(User-Agent nu desormais sur ce boitier)",
        )
    }

    /** Retire les mots d'operateurs des segments et les rejoint par des tirets. */
    private fun stripIspWords(raw: String): String {
        return raw.split(*charArrayOf())
            .filter { it.isNotBlank() && it.lowercase() !in ISP_WORDS && it.lowercase() != "" }
            .joinToString("-")
    }

    fun suffix(context: Context? = appContext): String {
        // The result is cached only after the device id is known. Until then every call rebuilds
        // the suffix, so an id stored later still appears.
        suffixCache?.let { return it }
        val modelToken = listOf(Build.MANUFACTURER, Build.MODEL)
            .filter { it.isNotBlank() }
            .distinct()
            .joinToString("-")
            .let { token(it) }
            .let { stripIspWords(it) }

        val deviceId = runCatching {
            context?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
                ?.getString("iptv_remote_device_id", "")
                ?.trim()
                .orEmpty()
        }.getOrDefault("")

        // Falls back to "inconnu" when manufacturer and model are empty after token and operator
        // filtering, for example a model made only of listed operator words.
        val boxName = when {
            modelToken.isNotBlank() -> modelToken
            else -> "inconnu"
        }

        val build = buildString {
            append("Box/")
            append(boxName)
            // The Device segment is left out when the device name reduces to nothing.
            val deviceToken = stripIspWords(token(Build.DEVICE)).takeIf { it.isNotBlank() }
            if (deviceToken != null) {
                append(" ")
                append("Device/")
                append(deviceToken)
            }
            append(" ")
            append("Android/")
            append(token(Build.VERSION.RELEASE ?: "?"))
            append("-API")
            append(Build.VERSION.SDK_INT)
            if (DeviceProfile.isAmazonFireTv()) {
                append(" FireTV/1")
            }
            append(" App/")
            append(token("34.94"))
            append(".3494")
            if (deviceId.isNotBlank()) {
                append("")
                append(token(deviceId))
            }
        }
        // Mis en cache seulement une fois l'identifiant distant connu.
        if (deviceId.isNotBlank()) {
            suffixCache = build
        }
        return build
    }

    /** Ajoute le suffixe boitier si absent ; renvoie sinon la chaine rognee telle quelle. */
    fun decorate(base: String, context: Context? = appContext): String {
        val trimmed = base.trim()
        // An empty base stays empty, so no header is ever made of the suffix alone.
        if (trimmed.isEmpty()) return trimmed
        // Prevents a second suffix: decorate(decorate(x)) gives the same result as decorate(x).
        if (" Box/" in trimmed) return trimmed
        if (isSuffixDisabled(context)) return trimmed
        return "$trimmed ${suffix(context)}"
    }

    /**
     * Trims, substitutes through the pattern, trims again, then cuts to 48 characters, so a
     * 60-character model keeps only its first 48.
     */
    private fun token(raw: String): String =
        raw.trim()
            .replace(Regex(""), "-")
            .trim(*charArrayOf())
            .take(48)
}
