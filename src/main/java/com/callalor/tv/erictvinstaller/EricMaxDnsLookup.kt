package com.callalor.tv.erictvinstaller

import java.net.InetAddress
import okhttp3.Dns

/** OkHttp Dns hook for the image loader client, routed through
 *  EricMaxResolver. */
internal class EricMaxDnsLookup : Dns {
    override fun lookup(hostname: String): List<InetAddress> =
        EricMaxResolver.lookup(hostname)
}
