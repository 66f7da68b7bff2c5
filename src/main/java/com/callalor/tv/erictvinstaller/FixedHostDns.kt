/*
 * OkHttp resolver that answers the configured host, compared case-insensitively, with the given
 * address bytes and no network lookup. Every other name goes to a bounded SyncDns resolver.
 */
package com.callalor.tv.erictvinstaller

import com.callalor.tv.erictvinstaller.iptv.remote.SyncDns
import java.net.InetAddress
import okhttp3.Dns

/**
 * DNS résolu UNIQUEMENT pour [host] (toute autre saisie -> SyncDns).
 */
internal class FixedHostDns(private val host: String, private val ipBytes: ByteArray) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        if (hostname.equals(host, ignoreCase = true)) {
            return listOf(InetAddress.getByAddress(hostname, ipBytes))
        }
        return SyncDns.boundedFor("battement").lookup(hostname)
    }
}
