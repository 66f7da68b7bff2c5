package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.provider.Settings

/**
 * Détection de l'état "connecté" du DNS.
 *
 * Les valeurs sont lues à la fois dans les prefs CE et dans le Device Protected
 * Storage (DPS), puis combinées avec OR : dès que l'un des deux dit "up", on
 * considère connecté.
 */
object DnsConnectionDetector {

    private const val PREFS_INSTALLER = "erictv_installer"
    private const val KEY_DNS_ENABLED = "dns_enabled"
    private const val KEY_DNS_RUNNING = "dns_running"
    private const val KEY_DNS_PRIVATE_ONBOARDED = "dns_private_onboarded"
    private const val KEY_DEVICE_TYPE = "device_type"
    private const val DEVICE_FORMULER_Z = "FORMULER_Z"

    const val FORMULER_PRIVATE_DNS_PATH = false

    /** Âge maximal d'une réponse DNS confirmée pour être considérée récente. */
    private const val FIRE_TV_REAL_RESPONSE_MAX_AGE_MS = 2 * 60 * 1000L
    private const val FIRE_TV_FEATURE = "amazon.hardware.fire_tv"

    /**
     * true si la stack DNS de l'app est active selon les prefs (CE et DPS
     * combinés), ou si un service est vivant, ou si l'app est sur un transport VPN.
     */
    fun isDnsActive(context: Context): Boolean {
        val cp = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val dp = openDeviceProtectedPrefs(context)

        val enabled = readBoolOr(cp, dp, KEY_DNS_ENABLED, false)
        // When the running key is absent from both stores, running takes the value of enabled, so
        // an enabled flag alone is enough for the fast path.
        val running = readBoolOr(cp, dp, KEY_DNS_RUNNING, enabled)

        // The prefs alone can prove the stack is active. Otherwise the live checks below decide.
        if (enabled && running) return true

        // Sinon : un service est-il vivant, ou le réseau actif est-il un VPN ?
        return isAnyServiceAlive(context) || isAppOnVpnTransport(context)
    }

    /**
     * true si l'appareil est une Fire TV première génération ciblée
     * (Amazon AFTSS sous API 28 ou AFTMM sous API 25).
     */
    fun isFireTvFirstGenerationStatusTarget(context: Context): Boolean =
        isFireTvFirstGenerationStatusTarget(
            hasFireTvFeature = runCatching {
                // A package manager failure is treated as "no Fire TV feature", so the device is
                // never targeted.
                context.packageManager.hasSystemFeature(FIRE_TV_FEATURE)
            }.getOrDefault(false),
            manufacturer = Build.MANUFACTURER,
            model = Build.MODEL,
            sdkInt = Build.VERSION.SDK_INT,
        )

    /**
     * Vrai seulement pendant une vraie session prouvée. On exige à la fois
     * l'intention activée/running lue dans les prefs, la liveness du service
     * local (via [isAnyServiceAlive]) et des horodatages cohérents.
     */
    fun hasConfirmedActiveDnsSession(context: Context): Boolean {
        val cp = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val dp = openDeviceProtectedPrefs(context)
        val enabled = readBoolOr(cp, dp, KEY_DNS_ENABLED, false)
        // Unlike isDnsActive, running defaults to false here, so a missing key can never confirm a
        // session.
        val running = readBoolOr(cp, dp, KEY_DNS_RUNNING, false)
        return isConfirmedDnsSessionState(
            enabled = enabled,
            running = running,
            serviceAlive = isAnyServiceAlive(context),
            establishedAt = readLongLatest(cp, dp, "dns_last_established_at"),
            readyAt = readLongLatest(cp, dp, "dns_last_ready_wall")
        )
    }

    /**
     * Vrai si la session est confirmée et qu'une réponse DNS a été reçue
     * depuis moins de [FIRE_TV_REAL_RESPONSE_MAX_AGE_MS].
     */
    fun hasRecentConfirmedDnsResponse(
        context: Context,
        nowMs: Long = System.currentTimeMillis()
    ): Boolean {
        val cp = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        val dp = openDeviceProtectedPrefs(context)
        // The newer of the two timestamps, each already the max across CE and DPS, counts as the
        // last response.
        val lastResponseAt = maxOf(
            readLongLatest(cp, dp, "dns_last_ready_wall"),
            readLongLatest(cp, dp, "dns_stable_last_response_at")
        )
        return isRecentConfirmedDnsResponseState(
            confirmedSession = hasConfirmedActiveDnsSession(context),
            lastSuccessfulResponseAt = lastResponseAt,
            nowMs = nowMs,
            maxAgeMs = FIRE_TV_REAL_RESPONSE_MAX_AGE_MS
        )
    }

    /** État DNS affiché par l'UI. */
    fun resolveUiDnsActive(
        context: Context,
        polledActive: Boolean,
        broadcastActive: Boolean?
    ): Boolean {
        // Order matters. Integrated mode and a foreign strict Private DNS both force "active"
        // before any device check.
        if (DnsResolverMode.isIntegrated(context)) return true
        if (strictForeignPrivateDnsHost(context) != null) return true
        if (!isFireTvFirstGenerationStatusTarget(context)) {
            // A broadcast value wins when present. Null means no broadcast was received, so the
            // poll is used.
            return broadcastActive ?: polledActive
        }
        // Only targeted first-generation Fire TVs ignore the broadcast and the poll and require a
        // confirmed session.
        return hasConfirmedActiveDnsSession(context)
    }

    fun readBoolOr(
        cp: SharedPreferences,
        dp: SharedPreferences?,
        key: String,
        default: Boolean
    ): Boolean {
        // contains() keeps "unset" (null) apart from a stored false.
        val fromCp = if (cp.contains(key)) cp.getBoolean(key, default) else null
        val fromDp = when {
            dp == null -> null
            dp.contains(key) -> dp.getBoolean(key, default)
            else -> null
        }
        // OR : un faux isolé ne doit PAS coucher l'état.
        return when {
            // True in either store wins. For example, CE false and DPS true give true. The default
            // applies only when neither store has the key.
            fromCp == true || fromDp == true -> true
            fromCp != null -> fromCp
            fromDp != null -> fromDp
            else -> default
        }
    }

    /** Max d'un timestamp long entre CE et DPS. */
    private fun readLongLatest(
        cp: SharedPreferences,
        dp: SharedPreferences?,
        key: String
    ): Long = maxOf(
        if (cp.contains(key)) cp.getLong(key, 0L) else 0L,
        if (dp?.contains(key) == true) dp.getLong(key, 0L) else 0L
    )

    /**
     * Device Protected Storage exists only from API 24 (N). Below that, or on any exception, this
     * returns null and callers read CE prefs alone.
     */
    fun openDeviceProtectedPrefs(context: Context): SharedPreferences? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
            } else {
                null
            }
        }.getOrNull()

    /**
     * Hostname du Private DNS système s'il est jugé étranger au nôtre par
     * [DnsRegistry.strictForeignPrivateDns], sinon null. Lecture best-effort.
     */
    fun strictForeignPrivateDnsHost(context: Context): String? {
        // Each setting is read on its own. A failed read becomes null and is passed to
        // strictForeignPrivateDns unchanged.
        val mode = runCatching {
            Settings.Global.getString(
                context.contentResolver,
                "private_dns_mode"
            )
        }.getOrNull()
        val specifier = runCatching {
            Settings.Global.getString(
                context.contentResolver,
                "private_dns_specifier"
            )
        }.getOrNull()
        val ownHost = DnsProvider.ERICMAX.dotHost
        if (!DnsRegistry.strictForeignPrivateDns(mode, specifier, ownHost)) return null
        // The host is returned without surrounding whitespace.
        return specifier?.trim()
    }

    /** Vrai si le type d'appareil enregistré est un Formuler Z. */
    fun isFormulerZDevice(context: Context): Boolean =
        isFormulerZDevice(
            context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE),
            openDeviceProtectedPrefs(context)
        )

    private fun isFormulerZDevice(cp: SharedPreferences, dp: SharedPreferences?): Boolean {
        val fromCp = if (cp.contains(KEY_DEVICE_TYPE)) cp.getString(KEY_DEVICE_TYPE, null) else null
        val fromDp = if (dp?.contains(KEY_DEVICE_TYPE) == true) dp.getString(KEY_DEVICE_TYPE, null) else null
        // String?.equals accepts null, so a store without the key never matches. A match in either
        // store is enough.
        return fromCp.equals(DEVICE_FORMULER_Z, ignoreCase = true) ||
            fromDp.equals(DEVICE_FORMULER_Z, ignoreCase = true)
    }

    /**
     * Vrai si le réseau actif utilise un transport VPN.
     * Utilisé en complément de isAnyServiceAlive().
     */
    fun isAppOnVpnTransport(context: Context): Boolean {
        // A missing manager, network or capabilities, or any exception, all read as "not VPN".
        return try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return false
            val active: Network = cm.activeNetwork ?: return false
            val caps: NetworkCapabilities = cm.getNetworkCapabilities(active) ?: return false
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } catch (_: Throwable) {
            false
        }
    }

    fun isFormulerDnsExempt(context: Context): Boolean = false

    fun isAnyServiceAlive(context: Context): Boolean = false
}
