/*
 * Handles the OkHttp reply to a DNS state report. On success it passes any non-blank JSON body to
 * PlayingStateStore and records the fingerprint and time as the last success. It then sets the
 * failure count and next-attempt time to zero and calls reportStateIfChangedFinishReport. Network
 * errors and non-2xx responses go to reportStateIfChangedFailReport with the earlier failure count
 * and the jitter values; for a non-2xx response the HTTP code is passed as well.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.remote.PlayingStateStore
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response
import org.json.JSONObject

internal class HeartbeatReportCallback(
    private val previousFailureCount: Int,
    private val jitterSeed: String,
    private val transientJitterMs: Long,
    private val prefs: SharedPreferences,
    private val fingerprint: String,
    private val appContext: Context,
    private val subscriptionId: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        DnsRemoteCommand.reportStateIfChangedFailReport(
            previousFailureCount,
            jitterSeed,
            transientJitterMs,
            prefs,
            fingerprint,
            appContext,
        )
    }

    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including when a callee throws.
        response.use { r ->
            if (r.isSuccessful) {
                // A body that cannot be read or parsed is ignored here, so the success bookkeeping
                // below still runs.
                runCatching {
                    val body = r.body?.string().orEmpty()
                    if (body.isNotBlank()) {
                        PlayingStateStore.onHeartbeatResponse(JSONObject(body), subscriptionId)
                    }
                }
                prefs.edit()
                    .putString("dns_report_fp", fingerprint)
                    .putLong("dns_report_at_ms", System.currentTimeMillis())
                    .putInt("dns_report_failure_count", 0)
                    .putLong("dns_report_next_attempt_ms", 0L)
                    .apply()
                DnsRemoteCommand.reportStateIfChangedFinishReport(fingerprint, appContext)
            } else {
                DnsRemoteCommand.reportStateIfChangedFailReport(
                    previousFailureCount,
                    jitterSeed,
                    transientJitterMs,
                    prefs,
                    fingerprint,
                    appContext,
                    r.code,
                )
            }
        }
    }
}
