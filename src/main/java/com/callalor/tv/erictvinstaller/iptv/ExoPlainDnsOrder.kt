package com.callalor.tv.erictvinstaller.iptv

import java.net.Inet4Address
import java.net.InetAddress

/**
 * Place les adresses IPv4 avant les autres, en conservant leur ordre relatif.
 * La liste est rendue telle quelle si elle ne contient qu'une seule famille.
 */
internal object ExoPlainDnsOrder {
    fun ipv4First(addresses: List<InetAddress>): List<InetAddress> {
        if (addresses.size < 2) return addresses
        val v4 = addresses.filterIsInstance<Inet4Address>()
        // The input list itself is returned when no reordering is possible.
        if (v4.isEmpty() || v4.size == addresses.size) return addresses
        // For example, [v6a, v4a, v6b, v4b] becomes [v4a, v4b, v6a, v6b].
        return v4 + addresses.filter { it !is Inet4Address }
    }
}
