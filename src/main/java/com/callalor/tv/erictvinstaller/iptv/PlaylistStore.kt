package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

class PlaylistStore(private val context: Context) {
    private val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    private val client = OkHttpClient.Builder()
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(180, TimeUnit.SECONDS)
        .callTimeout(300, TimeUnit.SECONDS)
        .retryOnConnectionFailure(true)
        .dns(ExoLiveIpv4FirstDns) // résolution IPv4 d'abord
        .build()

    private val customUserAgent: String?
        get() = prefs.getString("user_agent", null)

    /** User-Agent essayés dans l'ordre (celui de l'utilisateur en premier s'il est renseigné). */
    private val userAgents = buildList {
        // The list is built once, when the store is created, so a user_agent saved later only
        // applies to a new PlaylistStore. A blank custom value adds nothing, and the four built-in
        // agents always follow.
        customUserAgent?.trim()?.takeIf { it.isNotBlank() }?.let { add(DeviceUserAgent.decorate(it)) }
        add("LecteurIPTV/1.0 (AndroidTV)")
        add("Mozilla/5.0 (Linux; Android 10; Android TV) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36")
        add("VLC/3.0.18 LibVLC/3.0.18")
        add("okhttp/4.12.0")
    }

    var parsed: ParsedAll? = null
        private set
    var groupsCount: Int = 0
        private set
    var channelsCount: Int = 0
        private set
    var lastError: String? = null
        private set

    fun clear() {
        parsed = null
        groupsCount = 0
        channelsCount = 0
        lastError = null
    }

    fun importM3u(url: String) {
        // Clearing first means a failed import never leaves the previous playlist visible.
        clear()

        val cleanUrl = url.trim()
        if (!cleanUrl.startsWith("http://") && !cleanUrl.startsWith("https://")) {
            lastError = "URL invalide. Elle doit commencer par http:// ou https://"
            return
        }

        // On garde la tentative qui donne le plus de chaînes parmi tous les User-Agent.
        var best: ParsedAll? = null
        var bestGroups = 0
        var bestChannels = 0
        var lastHttpCode: Int? = null

        fun considerCandidate(it: ParsedAll) {
            val groups = it.live.keys.size
            val channels = it.live.values.sumOf { list -> list.size }
            // The comparison is strict, so on a tie the earlier agent wins. A result with zero
            // channels is never kept.
            if (channels > bestChannels) {
                best = it
                bestGroups = groups
                bestChannels = channels
            }
        }

        try {
            for (userAgent in userAgents) {
                val request = Request.Builder()
                    .url(cleanUrl)
                    .header("User-Agent", userAgent)
                    .header("Accept", "*/*")
                    .header("Accept-Encoding", "identity")
                    .get()
                    .build()

                // Every agent in the list fetches and parses the whole playlist, even after a good
                // result. Only 403, 429 and 503 move on to the next agent. Any other HTTP error
                // skips this agent when a candidate is already gathered and returns at once
                // otherwise. An empty body returns at once and drops candidates already gathered.
                client.newCall(request).execute().use { response ->
                    if (!response.isSuccessful) {
                        lastHttpCode = response.code
                        // 403 / 429 / 503 : on essaie le User-Agent suivant.
                        if (response.code == 403 || response.code == 429 || response.code == 503) {
                            return@use
                        }
                        if (best != null) return@use
                        lastError = iptvHttpErrorMessage(response.code)
                        return
                    }

                    val body = response.body
                    if (body == null) {
                        lastError = "Le serveur a répondu sans données. Réessaie dans quelques instants."
                        return
                    }

                    // On parse le M3U en flux via un BufferedReader sur le corps de la réponse.
                    val current = body.charStream().buffered().use { reader ->
                        parseM3uBufferedSafe(reader)
                    }

                    considerCandidate(current.parsed)
                }
            }
        } catch (throwable: Throwable) {
            // An exception on any attempt stops the remaining agents; an earlier candidate, if
            // any, is still served.
            if (best == null) {
                lastError = iptvNetworkErrorMessage(throwable.message ?: throwable.javaClass.simpleName)
                return
            }
        }

        // Tous les User-Agent ont été essayés : on sert la meilleure tentative.
        val resolved = best
        if (resolved != null && bestChannels > 0) {
            parsed = resolved
            groupsCount = bestGroups
            channelsCount = bestChannels
            return
        }

        // lastHttpCode is only set by the retried codes. If every attempt hit one of them, the
        // last code is reported; otherwise the list came back empty.
        lastError = lastHttpCode?.let(::iptvHttpErrorMessage)
            ?: "Liste vide ou coupée."
    }

    fun preferredUserAgent(): String? = userAgents.firstOrNull()
}
