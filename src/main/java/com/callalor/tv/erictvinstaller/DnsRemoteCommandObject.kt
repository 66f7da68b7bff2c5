/*
 * Polls the admin server for a versioned DNS command for the active subscription, then keeps the
 * command as pending in the installer preferences. While the foreground session lasts, the pending
 * command is sent to DnsVpnService, and it is promoted to applied once the service's stored state
 * shows the target. Apart from that, a fingerprint of the DNS state is posted to the same server.
 * A post goes out only when the state changed, the heartbeat is due or the post is forced. Only
 * one post runs at a time, and failures are spaced by a jittered backoff. checkAndApplyBlocking
 * writes the pending keys before it calls applyPendingIfSafe, and a confirmed command forces a
 * report because it changes the fingerprint.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.remote.SyncDns
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Remote DNS commands from the admin server ([DnsInstallerContract.PUBLIC_GLOBAL_URL]) and the
 * DNS-state heartbeat sent back to it; the decisions are the helpers of DnsRemoteCommand.kt.
 */
object DnsRemoteCommand {
    /**
     * Heartbeat period given to shouldReportDnsState: 6 × 60 × 60 × 1000 = 21,600,000 ms, so an
     * unchanged fingerprint can still be re-sent once this much time has passed since the last
     * report.
     */
    private const val HEARTBEAT_MS = 6 * 60 * 60 * 1000L
    /**
     * Backoff inputs for dnsReportBackoffMs: a 30 s base and a 1 h cap (3,600,000 ms). The 15 s
     * window bounds the stable jitter taken from stableDnsReportJitterMs.
     */
    private const val BACKOFF_BASE_MS = 30_000L
    private const val BACKOFF_MAX_MS = 60 * 60 * 1000L
    private const val JITTER_WINDOW_MS = 15_000L

    /**
     * Keyed by fingerprint: reserve decides whether a report may start now, and finish tells
     * whether another report should follow the one that just ended.
     */
    private val singleFlight = DnsReportSingleFlight()
    /**
     * Built on first use and shared by the command GET and the state POST. callTimeout bounds the
     * whole call (connect, write and read) at 20 s, and name lookups go through SyncDns.boundedFor
     * with that label.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .dns(SyncDns.boundedFor("battement"))
            .callTimeout(20, TimeUnit.SECONDS)
            .build()
    }

    /**
     * The installer store holds the pending and applied command keys, the report bookkeeping and
     * the DNS service's own state keys, so every read below sees the same store.
     */
    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(DnsInstallerContract.PREFS_INSTALLER, Context.MODE_PRIVATE)

    /**
     * The active profile lives in the player's store. When no profile is set, this returns an
     * empty string, which is then sent as an empty subscription_id.
     */
    private fun activeSubscriptionId(context: Context): String =
        context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
            .getString("xtream_active_profile_id", null)?.trim().orEmpty()

    /** Fetches the command for the active subscription (blocking) and applies a new one. */
    internal fun checkAndApplyBlocking(context: Context, session: ForegroundNetworkSession) {
        // Once the session has closed, no request is made at all.
        if (!session.isActive) return
        val subscriptionId = activeSubscriptionId(context)
        // The query becomes action=dns_command&subscription_id=<id>, and addQueryParameter
        // percent-encodes the id.
        val url = DnsInstallerContract.PUBLIC_GLOBAL_URL.toHttpUrl().newBuilder()
            .addQueryParameter("action", "dns_command")
            .addQueryParameter("subscription_id", subscriptionId)
            .build()
        // The call object is created first so that the cancellation below can reach it.
        val call = client.newCall(Request.Builder().url(url).build())
        // Registering before execute lets the gate's close() cancel this in-flight call. A
        // cancelled call makes execute throw an IOException, which ends in null and a return. A
        // null from registerCancellation means the session ended already, so nothing is sent.
        val unregister = session.registerCancellation { call.cancel() } ?: return
        // A non-2xx answer or any IOException gives null, and the method then stops without
        // touching preferences.
        val body = try {
            call.execute().use { r -> if (r.isSuccessful) r.body?.string() else null }
        } catch (e: java.io.IOException) {
            null
        } finally {
            // Unregistering in finally keeps the gate from holding a cancel callback for a call
            // that has already finished, whatever the outcome.
            unregister()
        } ?: return
        // A body that is not a JSON object is ignored, the same as a missing one.
        val json = runCatching { JSONObject(body) }.getOrNull() ?: return
        // A subscription switched while the request ran makes its answer stale.
        if (!isDnsRemoteResponseForActiveSubscription(subscriptionId, activeSubscriptionId(context))) return
        // A missing version reads as 0 and a missing target as an empty string. Whether such a
        // pair is acted on is decided by shouldProcessDnsRemoteTarget.
        val version = json.optInt("version", 0)
        // The target is trimmed so stray whitespace cannot make it differ from the applied target
        // or from the provider id stored by the service.
        val target = json.optString("target", "").trim()
        val p = prefs(context)
        // The command is compared with the last applied version and target; when the helper
        // rejects it, the stored pending command stays as it was.
        if (!shouldProcessDnsRemoteTarget(
                version, target,
                p.getInt("dns_remote_applied_version", 0), p.getString("dns_remote_applied_target", null),
            )
        ) return
        // Resetting sent_at to 0 makes sentAt < pendingAt in applyPendingIfSafe, so a new command
        // is always sent even if an earlier pending one was sent already.
        p.edit()
            .putInt("dns_remote_pending_version", version)
            .putString("dns_remote_pending_target", target)
            .putLong("dns_remote_pending_at_ms", System.currentTimeMillis())
            .putLong("dns_remote_sent_at_ms", 0L)
            .apply()
        // Tries the new command at once instead of waiting for the next poll.
        applyPendingIfSafe(context, session)
    }

    /**
     * Sends a pending command to DnsVpnService while the session lasts, and records it as applied
     * once the service runs the target after the command was sent.
     */
    internal fun applyPendingIfSafe(context: Context, session: ForegroundNetworkSession) {
        val p = prefs(context)
        val version = p.getInt("dns_remote_pending_version", 0)
        // Removed pending keys read back as 0, so after a confirmation this returns early until a
        // new command is stored.
        if (version <= 0) return
        val target = p.getString("dns_remote_pending_target", "").orEmpty()
        val pendingAt = p.getLong("dns_remote_pending_at_ms", 0L)
        val sentAt = p.getLong("dns_remote_sent_at_ms", 0L)
        val running = p.getBoolean(DnsInstallerContract.KEY_DNS_RUNNING, false)
        val off = target == DnsRegistry.PROVIDER_OFF
        // For the off target, confirmation means the service reports not running and the stop was
        // sent after the command was stored. For any other target, the stored running flag, the
        // provider match and the send time go to isDnsRemotePendingConfirmationFresh.
        val confirmed = if (off) {
            !running && sentAt >= pendingAt
        } else {
            isDnsRemotePendingConfirmationFresh(
                serviceAlive = running,
                targetMatchesBroadcast = p.getString(DnsInstallerContract.KEY_DNS_PROVIDER, null) == target,
                pendingAt = pendingAt,
                establishedAt = 0L,
                activeBroadcastAt = sentAt,
            )
        }
        // Confirmation moves the version and target to the applied keys and drops every pending
        // key in one edit, so the next poll takes the early return above.
        if (confirmed) {
            p.edit()
                .putInt("dns_remote_applied_version", version)
                .putString("dns_remote_applied_target", target)
                .remove("dns_remote_pending_version")
                .remove("dns_remote_pending_target")
                .remove("dns_remote_pending_at_ms")
                .remove("dns_remote_sent_at_ms")
                .apply()
            // Forced because the applied version is part of the fingerprint and the server should
            // learn of it at once.
            reportStateIfChanged(context, true)
            return
        }
        // Already sent for this pending command: the method waits for the service state to confirm
        // on a later poll and does not resend. Example: pending at 1,000 and sent at 1,005 returns
        // here, while a new command resets sent to 0 and is sent again.
        if (sentAt >= pendingAt) return
        // The start intent and the send stamp happen only while the session that asked for them is
        // still open.
        session.runIfActive {
            val intent = Intent(context, DnsVpnService::class.java).apply {
                action = if (off) DnsVpnService.ACTION_STOP else DnsVpnService.ACTION_START
                if (!off) putExtra(DnsVpnService.EXTRA_PROVIDER_ID, target)
            }
            // startService can throw, for example when the app may not start services from the
            // background, and that exception is swallowed here.
            runCatching { context.startService(intent) }
            p.edit().putLong("dns_remote_sent_at_ms", System.currentTimeMillis()).apply()
        }
    }

    /**
     * Joins the state with "|", for example "sub42|true|x|true|3", so any change in subscription,
     * enabled flag, provider, running flag or applied version gives a new fingerprint.
     */
    private fun fingerprint(p: SharedPreferences, subscriptionId: String): String = listOf(
        subscriptionId,
        p.getBoolean(DnsInstallerContract.KEY_DNS_ENABLED, false),
        p.getString(DnsInstallerContract.KEY_DNS_PROVIDER, "").orEmpty(),
        p.getBoolean(DnsInstallerContract.KEY_DNS_RUNNING, false),
        p.getInt("dns_remote_applied_version", 0),
    ).joinToString("|")

    /** Posts the effective DNS state when it changed, the heartbeat is due, or [force]. */
    fun reportStateIfChanged(context: Context, force: Boolean) {
        // The application context is used because the asynchronous callback keeps it after this
        // call returns.
        val appContext = context.applicationContext
        val p = prefs(appContext)
        val subscriptionId = activeSubscriptionId(appContext)
        val fp = fingerprint(p, subscriptionId)
        val now = System.currentTimeMillis()
        // The predicate runs inside the single-flight reservation. It asks that the report is
        // forced or due (a changed fingerprint or a heartbeat that has come due) and that
        // shouldAttemptDnsStateReport allows an attempt given the last attempt and the backoff
        // deadline.
        val reservation = singleFlight.reserve(fp) {
            (force || shouldReportDnsState(fp, p.getString("dns_report_fp", null), now, p.getLong("dns_report_at_ms", 0L), HEARTBEAT_MS)) &&
                shouldAttemptDnsStateReport(
                    fp, p.getString("dns_report_attempt_fp", null), now,
                    p.getLong("dns_report_attempt_at_ms", 0L), p.getLong("dns_report_next_attempt_ms", 0L),
                )
        }
        // Any result other than START leaves the report to the flight already running or to a
        // later poll.
        if (reservation != DnsReportReservation.START) return
        // The attempt is recorded before sending, so calls made while this request is in flight
        // see the attempt for this fingerprint.
        p.edit().putString("dns_report_attempt_fp", fp).putLong("dns_report_attempt_at_ms", now).apply()
        // The body repeats the fingerprint next to its parts, so the server can match later
        // heartbeats with an unchanged state.
        val state = JSONObject()
            .put("action", "dns_state")
            .put("subscription_id", subscriptionId)
            .put("fingerprint", fp)
            .put("dns_enabled", p.getBoolean(DnsInstallerContract.KEY_DNS_ENABLED, false))
            .put("dns_provider", p.getString(DnsInstallerContract.KEY_DNS_PROVIDER, "").orEmpty())
            .put("dns_running", p.getBoolean(DnsInstallerContract.KEY_DNS_RUNNING, false))
            .put("command_version", p.getInt("dns_remote_applied_version", 0))
        val request = Request.Builder()
            .url(DnsInstallerContract.PUBLIC_GLOBAL_URL)
            .post(state.toString().toRequestBody("application/json".toMediaType()))
            .build()
        // The seed ties the stable jitter to the subscription and state. The transient part is the
        // last three digits of the clock, so a now ending in …456 adds 456 ms, always within 0–999
        // ms.
        val jitterSeed = "$subscriptionId|$fp"
        val transientJitterMs = now % 1_000L
        // Sent asynchronously. The callback receives the stored failure count, the jitter inputs
        // and the fingerprint, which it needs for reportStateIfChangedFailReport or
        // reportStateIfChangedFinishReport.
        client.newCall(request).enqueue(
            HeartbeatReportCallback(
                p.getInt("dns_report_failure_count", 0), jitterSeed, transientJitterMs,
                p, fp, appContext, subscriptionId,
            ),
        )
    }

    /** Counts the failure and puts the next attempt off by the backoff. */
    internal fun reportStateIfChangedFailReport(
        previousFailureCount: Int,
        jitterSeed: String,
        transientJitterMs: Long,
        prefs: SharedPreferences,
        fingerprint: String,
        appContext: Context,
        httpCode: Int? = null,
    ) {
        // Each failure raises the count by one before the delay is derived. dnsReportBackoffMs
        // takes the count, the 30 s base, the 1 h cap and a jitter that adds the stable part
        // (bounded by the 15 s window) to the transient 0–999 ms.
        val failures = previousFailureCount + 1
        val delay = dnsReportBackoffMs(
            failures, BACKOFF_BASE_MS, BACKOFF_MAX_MS,
            stableDnsReportJitterMs(jitterSeed, JITTER_WINDOW_MS) + transientJitterMs,
        )
        // The deadline is stored as wall-clock now plus the delay, and shouldAttemptDnsStateReport
        // later reads it through dns_report_next_attempt_ms.
        prefs.edit()
            .putInt("dns_report_failure_count", failures)
            .putLong("dns_report_next_attempt_ms", System.currentTimeMillis() + delay)
            .apply()
        // The failure path also ends the flight, so a state that changed in the meantime can still
        // be reported.
        reportStateIfChangedFinishReport(fingerprint, appContext)
    }

    /** Ends the flight; a state that changed meanwhile is reported next. */
    internal fun reportStateIfChangedFinishReport(fingerprint: String, appContext: Context) {
        // The follow-up is not forced, so the due and backoff checks still hold; right after a
        // failure, the new deadline usually holds it back.
        if (singleFlight.finish(fingerprint)) reportStateIfChanged(appContext, false)
    }
}
