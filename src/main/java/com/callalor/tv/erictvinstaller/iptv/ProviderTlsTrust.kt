package com.callalor.tv.erictvinstaller.iptv

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Protocol

/** Règles TLS des flux vidéo du fournisseur. */
object ProviderTlsTrust {
    /** Video streams go over HTTP/1.1, one stream per connection. */
    fun videoClientBuilder(builder: OkHttpClient.Builder): OkHttpClient.Builder =
        builder.protocols(listOf(Protocol.HTTP_1_1))

    /**
     * An https address whose host is a literal IP can't match a server certificate, so it is not
     * usable; any other address is.
     */
    fun literalHttpsUsable(url: String): Boolean {
        val parsed = url.toHttpUrlOrNull() ?: return true
        return !(parsed.isHttps && isIpLiteral(parsed.host))
    }

    internal fun isIpLiteral(host: String): Boolean =
        host.contains(':') || host.split('.').let { p -> p.size == 4 && p.all { it.toIntOrNull() in 0..255 } }
}
