/*
 * Resolves provider stream hosts through EricMaxResolver, then returns the addresses in the order
 * NetworkAddressFamilyPreference picks for that host.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.EricMaxResolver
import java.net.InetAddress
import okhttp3.Dns

/** DNS provider : résolution EricMaxResolver, ordonnée par NetworkAddressFamilyPreference. */
object ExoLiveIpv4FirstDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val addrs = EricMaxResolver.lookup(hostname)
        return NetworkAddressFamilyPreference.orderAddressesForStreamHost(hostname, addrs)
    }
}
