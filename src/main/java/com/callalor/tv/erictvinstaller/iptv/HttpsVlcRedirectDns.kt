package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.EricMaxResolver
import java.net.InetAddress
import okhttp3.Dns

/**
 * DNS OkHttp : [host] résout vers [ordered] ;
 * tout autre nom retombe sur [EricMaxResolver].
 */
internal class HttpsVlcRedirectDns(
    private val host: String,
    private val ordered: List<InetAddress>,
) : Dns {
    /**
     * Host names match case-insensitively, as DNS names do. OkHttp tries the addresses in list
     * order.
     */
    override fun lookup(hostname: String): List<InetAddress> =
        if (hostname.equals(host, ignoreCase = true)) ordered else EricMaxResolver.lookup(hostname)
}
