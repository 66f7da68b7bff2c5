/*
 * Resolves hosts through the system DNS and then orders IPv4 addresses ahead of the others.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.net.InetAddress
import java.net.UnknownHostException
import okhttp3.Dns

internal object ExoPlainIpv4FirstDns : Dns {
    @Throws(UnknownHostException::class)
    override fun lookup(hostname: String): List<InetAddress> =
        ExoPlainDnsOrder.ipv4First(Dns.SYSTEM.lookup(hostname))
}
