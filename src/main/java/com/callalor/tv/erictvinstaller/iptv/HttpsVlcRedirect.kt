package com.callalor.tv.erictvinstaller.iptv

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/** Redirections vers une adresse https littérale (IP), que les lecteurs suivent en http. */
object HttpsVlcRedirect {
    /** The same address over http (default port when 443 was implied), or null if it isn't literal https. */
    fun downgradeLiteralHttps(url: String): String? {
        val parsed = url.toHttpUrlOrNull() ?: return null
        if (!parsed.isHttps || !ProviderTlsTrust.isIpLiteral(parsed.host)) return null
        val port = if (parsed.port == 443) 80 else parsed.port
        return parsed.newBuilder().scheme("http").port(port).build().toString()
    }

    /** Scheme, host and port only: logs never carry the credentials in the path. */
    fun describe(url: String): String =
        url.toHttpUrlOrNull()?.let { "${it.scheme}://${it.host}:${it.port}" } ?: "adresse invalide"
}
