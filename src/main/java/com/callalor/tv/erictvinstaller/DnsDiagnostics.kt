/*
 * Records DNS service and boot-time telemetry as timestamps, counters and short strings in one
 * shared-preferences file, mirrored into device-protected storage on API 24 and later. Each public
 * record or reset method computes its values once and hands an editor block to write, which runs
 * that block against both stores and applies the normal store last. Several keys are first-only:
 * isSet consults the normal store, so such a value is set once and stays until
 * resetBootDeepTelemetry clears the boot group. Free-text inputs other than the upstream strings
 * are cut with take, and counter values other than the RTT pair are clamped at zero.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.os.Build

/**
 * Télémétrie DNS “facts” enregistrée dans les prefs de l’installateur,
 * à la fois en stockage normal et en stockage device-protected (API 24+).
 */
object DnsDiagnostics {

    // Shared prefs de l’installateur
    const val PREFS_INSTALLER = "erictv_installer"

    /**
     * These strings are the stored key names; changing one leaves values already saved under the
     * old name out of reach of the constant in both stores.
     */
    const val KEY_DNS_LAST_START_AT = "dns_last_start_at"
    const val KEY_DNS_LAST_START_REASON = "dns_last_start_reason"
    const val KEY_DNS_LAST_ESTABLISHED_AT = "dns_last_established_at"
    const val KEY_DNS_LAST_ESTABLISHED_WALL = "dns_last_established_wall"
    const val KEY_DNS_LAST_READY_WALL = "dns_last_ready_wall"
    const val KEY_DNS_LAST_PACKET_AT = "dns_last_packet_at"
    const val KEY_DNS_LAST_ERROR = "dns_last_error"

    // ---- Instrumentation ----
    // Dernier transport actif.
    const val KEY_DNS_TRANSPORT_ACTIVE = "dns_transport_active"

    // Compteurs du proxy DNS (session stable).
    const val KEY_STABLE_SESSION_START_AT = "dns_stable_session_start_at"
    /**
     * Zeroed by recordStableSessionStart and then overwritten with the values passed to
     * recordStableCounters.
     */
    const val KEY_STABLE_TUN_RX_PACKETS = "dns_stable_tun_rx_packets"
    const val KEY_STABLE_DNS_QUERIES = "dns_stable_dns_queries"
    const val KEY_STABLE_DNS_RESPONSES = "dns_stable_dns_responses"
    const val KEY_STABLE_DNS_ERRORS = "dns_stable_dns_errors"

    // Horodatages et RTT de la session stable.
    const val KEY_STABLE_LAST_QUERY_AT = "dns_stable_last_query_at"
    const val KEY_STABLE_LAST_RESPONSE_AT = "dns_stable_last_response_at"
    const val KEY_STABLE_LAST_RTT_MS = "dns_stable_last_rtt_ms"
    const val KEY_STABLE_AVG_RTT_MS = "dns_stable_avg_rtt_ms"

    // Paquets non-DNS ignorés.
    const val KEY_STABLE_NON_DNS_IGNORED = "dns_stable_non_dns_ignored"

    // Statistiques upstream.
    const val KEY_STABLE_UPSTREAM_IP_LAST = "dns_stable_upstream_ip_last"
    const val KEY_STABLE_UPSTREAM_IP_TOP = "dns_stable_upstream_ip_top"
    const val KEY_STABLE_UPSTREAM_SWITCHES = "dns_stable_upstream_switches"

    // Compteurs par IP upstream.
    const val KEY_STABLE_UPSTREAM_IP_COUNTS = "dns_stable_upstream_ip_counts"

    // Watchdog / auto-restart.
    const val KEY_DNS_WD_LAST_CHECK_AT = "dns_wd_last_check_at"
    const val KEY_DNS_WD_LAST_LATENCY_MS = "dns_wd_last_latency_ms"
    const val KEY_DNS_WD_LAST_OK_AT = "dns_wd_last_ok_at"
    const val KEY_DNS_WD_FAIL_STREAK = "dns_wd_fail_streak"
    const val KEY_DNS_AUTO_RESTART_COUNT = "dns_auto_restart_count"
    const val KEY_DNS_AUTO_RESTART_LAST_AT = "dns_auto_restart_last_at"
    const val KEY_DNS_AUTO_RESTART_LAST_REASON = "dns_auto_restart_last_reason"

    // Diagnostic du fournisseur DNS (JSON tronqué).
    const val KEY_DNS_PROVIDER_DIAG_LAST_AT = "dns_provider_diag_last_at"
    const val KEY_DNS_PROVIDER_DIAG_JSON = "dns_provider_diag_json"

    // ---- Instrumentation BOOT profond ----

    const val KEY_BOOT_ANDROID_RECEIVED_AT = "boot_android_received_at"
    const val KEY_BOOT_ANDROID_REASON = "boot_android_reason"

    // Premier réseau signalé après le boot.
    const val KEY_BOOT_NETWORK_AVAILABLE_AT = "boot_network_available_at"
    const val KEY_BOOT_NETWORK_VALIDATED_AT = "boot_network_validated_at"
    const val KEY_BOOT_NETWORK_INTERFACE = "boot_network_interface"

    // Premier démarrage du service après le boot.
    const val KEY_DNS_FIRST_START_AT_BOOT = "dns_first_start_at_boot"
    const val KEY_DNS_FIRST_START_REASON_BOOT = "dns_first_start_reason_boot"

    // Premier succès DNS après le boot.
    const val KEY_BOOT_DNS_SUCCESS_AT = "boot_dns_success_at"

    // Échec DNS après le boot (stocke aussi un bref code/message).
    const val KEY_BOOT_DNS_FAILURE_AT = "boot_dns_failure_at"
    const val KEY_BOOT_DNS_FAILURE_CODE = "boot_dns_failure_code"

    // ---- Diagnostic réseau ----
    const val KEY_DIAG_RESULT_JSON = "dns_diag_result_json"
    const val KEY_DIAG_LAST_RUN_AT = "dns_diag_last_run_at"

    fun recordStart(context: Context, reason: String) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_DNS_LAST_START_AT, now)
            // The reason is capped at 120 characters; start, established, ready and packet records
            // all remove the last error, so a stored error is always newer than the latest of
            // those events in that store.
            putString(KEY_DNS_LAST_START_REASON, reason.take(120))
            remove(KEY_DNS_LAST_ERROR)
        }
    }

    fun recordEstablished(context: Context) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_DNS_LAST_ESTABLISHED_AT, now)
            // Both established keys receive the same now value, so they never differ right after
            // this call.
            putLong(KEY_DNS_LAST_ESTABLISHED_WALL, now)
            remove(KEY_DNS_LAST_ERROR)
        }
    }

    /**
     * Marque la prêtitude DNS.
     * On fige le first-success boot ici pour qu’il représente la vraie prêtitude DNS.
     */
    fun recordReady(context: Context) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_DNS_LAST_READY_WALL, now)
            remove(KEY_DNS_LAST_ERROR)
            // isSet reads the normal store, which this pending edit has not changed yet, so the
            // first ready after a boot reset sets the success time and later ready calls leave it;
            // the failure keys are cleared either way.
            if (!isSet(context, KEY_BOOT_DNS_SUCCESS_AT)) putLong(KEY_BOOT_DNS_SUCCESS_AT, now)
            remove(KEY_BOOT_DNS_FAILURE_AT)
            remove(KEY_BOOT_DNS_FAILURE_CODE)
        }
    }

    fun recordPacket(context: Context) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_DNS_LAST_PACKET_AT, now)
            remove(KEY_DNS_LAST_ERROR)
        }
    }

    fun recordError(context: Context, message: String) {
        val msg = message.take(240)
        val now = System.currentTimeMillis()
        write(context) {
            putString(KEY_DNS_LAST_ERROR, msg)
            // Ne fige l’échec boot que si on n’a pas encore eu de succès.
            if (!isSet(context, KEY_BOOT_DNS_SUCCESS_AT)) {
                putLong(KEY_BOOT_DNS_FAILURE_AT, now)
                putString(KEY_BOOT_DNS_FAILURE_CODE, msg.take(120))
            }
        }
    }

    fun recordTransportActive(context: Context, transportId: String) {
        // Example: " WiFi " is stored as "wifi"; longer identifiers keep only their first 16
        // characters.
        val v = transportId.trim().lowercase().take(16)
        write(context) {
            putString(KEY_DNS_TRANSPORT_ACTIVE, v)
        }
    }

    fun recordStableSessionStart(context: Context) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_STABLE_SESSION_START_AT, now)
            // Counters restart at zero and both RTT values at -1; the non-DNS, switch and upstream
            // keys are not touched here and keep their earlier values until recordStableCounters
            // writes them.
            putLong(KEY_STABLE_TUN_RX_PACKETS, 0L)
            putLong(KEY_STABLE_DNS_QUERIES, 0L)
            putLong(KEY_STABLE_DNS_RESPONSES, 0L)
            putLong(KEY_STABLE_DNS_ERRORS, 0L)
            putLong(KEY_STABLE_LAST_QUERY_AT, 0L)
            putLong(KEY_STABLE_LAST_RESPONSE_AT, 0L)
            putLong(KEY_STABLE_LAST_RTT_MS, -1L)
            putLong(KEY_STABLE_AVG_RTT_MS, -1L)
        }
    }

    fun recordStableCounters(
        context: Context,
        tunRxPackets: Long,
        dnsQueries: Long,
        dnsResponses: Long,
        dnsErrors: Long,
        lastQueryAt: Long,
        lastResponseAt: Long,
        lastRttMs: Long,
        avgRttMs: Long,
        nonDnsIgnored: Long,
        upstreamIpLast: String?,
        upstreamIpTop: String?,
        upstreamSwitches: Long,
        upstreamIpCounts: String?,
    ) {
        write(context) {
            putLong(KEY_STABLE_TUN_RX_PACKETS, tunRxPackets.coerceAtLeast(0L))
            putLong(KEY_STABLE_DNS_QUERIES, dnsQueries.coerceAtLeast(0L))
            putLong(KEY_STABLE_DNS_RESPONSES, dnsResponses.coerceAtLeast(0L))
            putLong(KEY_STABLE_DNS_ERRORS, dnsErrors.coerceAtLeast(0L))
            putLong(KEY_STABLE_LAST_QUERY_AT, lastQueryAt.coerceAtLeast(0L))
            putLong(KEY_STABLE_LAST_RESPONSE_AT, lastResponseAt.coerceAtLeast(0L))
            // RTT values are stored as given, without clamping, so the -1 written at session start
            // can pass through unchanged.
            putLong(KEY_STABLE_LAST_RTT_MS, lastRttMs)
            putLong(KEY_STABLE_AVG_RTT_MS, avgRttMs)
            putLong(KEY_STABLE_NON_DNS_IGNORED, nonDnsIgnored.coerceAtLeast(0L))

            putLong(KEY_STABLE_UPSTREAM_SWITCHES, upstreamSwitches.coerceAtLeast(0L))
            // A null or blank upstream string removes its key instead of storing an empty value;
            // non-blank upstream strings are stored without truncation.
            if (!upstreamIpLast.isNullOrBlank()) {
                putString(KEY_STABLE_UPSTREAM_IP_LAST, upstreamIpLast)
            } else {
                remove(KEY_STABLE_UPSTREAM_IP_LAST)
            }
            if (!upstreamIpTop.isNullOrBlank()) {
                putString(KEY_STABLE_UPSTREAM_IP_TOP, upstreamIpTop)
            } else {
                remove(KEY_STABLE_UPSTREAM_IP_TOP)
            }
            if (!upstreamIpCounts.isNullOrBlank()) {
                putString(KEY_STABLE_UPSTREAM_IP_COUNTS, upstreamIpCounts)
            } else {
                remove(KEY_STABLE_UPSTREAM_IP_COUNTS)
            }
        }
    }

    fun recordWatchdogCheck(
        context: Context,
        ok: Boolean,
        latencyMs: Long?,
        failStreak: Int,
    ) {
        val now = System.currentTimeMillis()
        write(context) {
            putLong(KEY_DNS_WD_LAST_CHECK_AT, now)
            // A negative streak is stored as 0.
            putInt(KEY_DNS_WD_FAIL_STREAK, failStreak.coerceAtLeast(0))
            // On a failed check only the check time and streak change; the last OK time and
            // latency keep their previous values.
            if (ok) {
                putLong(KEY_DNS_WD_LAST_OK_AT, now)
                // A null or negative latency on a successful check also leaves the previous
                // latency in place.
                if (latencyMs != null && latencyMs >= 0L) {
                    putLong(KEY_DNS_WD_LAST_LATENCY_MS, latencyMs)
                }
            }
        }
    }

    fun recordAutoRestart(context: Context, reason: String) {
        val p = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
        // The count comes from the normal store; getInt throws ClassCastException when the key
        // holds a non-int, and runCatching then falls back to 0.
        val prev = runCatching { p.getInt(KEY_DNS_AUTO_RESTART_COUNT, 0) }.getOrDefault(0)
        val now = System.currentTimeMillis()
        write(context) {
            // Both stores receive prev + 1 from the normal store, capped at 9999: prev 9998 gives
            // 9999, and prev 9999 stays at 9999.
            putInt(KEY_DNS_AUTO_RESTART_COUNT, (prev + 1).coerceAtMost(9999))
            putLong(KEY_DNS_AUTO_RESTART_LAST_AT, now)
            putString(KEY_DNS_AUTO_RESTART_LAST_REASON, reason.take(120))
        }
    }

    fun resetAutoRestartCounter(context: Context) {
        write(context) {
            // Only the count is reset; the last restart time and reason are kept.
            putInt(KEY_DNS_AUTO_RESTART_COUNT, 0)
        }
    }

    fun recordProviderDiagnostics(context: Context, json: String) {
        val now = System.currentTimeMillis()
        // Cut to 1600 characters, so a longer payload is stored as a truncated string that may no
        // longer parse as JSON.
        val safe = json.take(1600)
        write(context) {
            putLong(KEY_DNS_PROVIDER_DIAG_LAST_AT, now)
            putString(KEY_DNS_PROVIDER_DIAG_JSON, safe)
        }
    }

    /**
     * Réinitialise la télémétrie “instant du boot” pour refléter uniquement le nouveau boot.
     */
    fun resetBootDeepTelemetry(context: Context, bootReason: String) {
        val now = System.currentTimeMillis()
        write(context) {
            // Stamps the new boot time and reason, then removes every first-only boot key so the
            // next snapshot, first start and ready or success calls can set them again.
            putLong(KEY_BOOT_ANDROID_RECEIVED_AT, now)
            putString(KEY_BOOT_ANDROID_REASON, bootReason.take(120))
            remove(KEY_BOOT_NETWORK_AVAILABLE_AT)
            remove(KEY_BOOT_NETWORK_VALIDATED_AT)
            remove(KEY_BOOT_NETWORK_INTERFACE)
            remove(KEY_DNS_FIRST_START_AT_BOOT)
            remove(KEY_DNS_FIRST_START_REASON_BOOT)
            remove(KEY_BOOT_DNS_SUCCESS_AT)
            remove(KEY_BOOT_DNS_FAILURE_AT)
            remove(KEY_BOOT_DNS_FAILURE_CODE)
        }
    }

    /**
     * Capture des “faits” sur le réseau actif : premier instant où il est disponible,
     * premier instant où il est validé, et nom de l’interface.
     */
    fun recordBootNetworkSnapshot(context: Context) {
        // Nothing is written when the connectivity service, active network or its capabilities
        // cannot be obtained; link properties are optional and only supply the interface name.
        val cm = runCatching {
            context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        }.getOrNull() ?: return

        val net = runCatching { cm.activeNetwork }.getOrNull() ?: return
        val caps = runCatching { cm.getNetworkCapabilities(net) }.getOrNull() ?: return
        val lp = runCatching { cm.getLinkProperties(net) }.getOrNull()
        val now = System.currentTimeMillis()
        val ifName = lp?.interfaceName
        // The available time requires a Wi-Fi, Ethernet or cellular transport; a network reporting
        // none of them leaves it unset.
        val hasTransport = caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET) ||
            caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR)
        val validated = caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_VALIDATED)

        write(context) {
            // Both timestamps are first-only through isSet, while the interface name is
            // overwritten on every snapshot and capped at 32 characters.
            if (hasTransport && !isSet(context, KEY_BOOT_NETWORK_AVAILABLE_AT)) {
                putLong(KEY_BOOT_NETWORK_AVAILABLE_AT, now)
            }
            if (validated && !isSet(context, KEY_BOOT_NETWORK_VALIDATED_AT)) {
                putLong(KEY_BOOT_NETWORK_VALIDATED_AT, now)
            }
            if (!ifName.isNullOrBlank()) {
                putString(KEY_BOOT_NETWORK_INTERFACE, ifName.take(32))
            }
        }
    }

    /**
     * Premier démarrage du service après le boot.
     * On le fige une seule fois.
     */
    fun recordFirstStartAtBoot(context: Context, reason: String) {
        val now = System.currentTimeMillis()
        write(context) {
            // The reason is written only alongside the first timestamp, so a later start with
            // another reason leaves the stored one in place.
            if (!isSet(context, KEY_DNS_FIRST_START_AT_BOOT)) {
                putLong(KEY_DNS_FIRST_START_AT_BOOT, now)
                putString(KEY_DNS_FIRST_START_REASON_BOOT, reason.take(120))
            }
        }
    }

    fun recordBootDnsSuccess(context: Context) {
        val now = System.currentTimeMillis()
        write(context) {
            // Same first-only success rule as recordReady; clearing the failure keys means a
            // success always hides an earlier boot failure.
            if (!isSet(context, KEY_BOOT_DNS_SUCCESS_AT)) {
                putLong(KEY_BOOT_DNS_SUCCESS_AT, now)
            }
            remove(KEY_BOOT_DNS_FAILURE_AT)
            remove(KEY_BOOT_DNS_FAILURE_CODE)
        }
    }

    fun recordBootDnsFailure(context: Context, code: String) {
        val now = System.currentTimeMillis()
        write(context) {
            // Unlike recordError, this writes the failure even when a success time is already
            // recorded, and it does not clear that success.
            putLong(KEY_BOOT_DNS_FAILURE_AT, now)
            putString(KEY_BOOT_DNS_FAILURE_CODE, code.take(120))
        }
    }

    // Vérifie la présence de la clé dans les prefs normales, quel que soit le stockage édité.
    private fun SharedPreferences.Editor.isSet(context: Context, key: String): Boolean =
        runCatching {
            // The Editor receiver is unused; the check always reads the normal store, and a
            // failure to open it counts as not set, so first-only keys are then written.
            context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE).contains(key)
        }.getOrDefault(false)

    // Applique les mêmes modifications aux prefs normales puis aux prefs device-protected (API 24+).
    // The normal edit is applied last, so both passes see the same first-only keys through isSet.
    internal inline fun write(context: Context, block: SharedPreferences.Editor.() -> Unit) {
        // If opening the normal store or running the block throws, normal is null and nothing is
        // applied there, while the device-protected pass still runs.
        val normal = runCatching {
            val e = context.getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE).edit()
            e.block()
            e
        }.getOrNull()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The block runs a second time on a separate editor, so any side effect inside it
            // happens twice; a throw here discards only this pass.
            runCatching {
                val e = context.createDeviceProtectedStorageContext()
                    .getSharedPreferences(PREFS_INSTALLER, Context.MODE_PRIVATE)
                    .edit()
                e.block()
                e.apply()
            }
        }
        // apply updates the in-memory store at once and writes to disk asynchronously, so isSet in
        // later calls already sees these values.
        runCatching { normal?.apply() }
    }
}
