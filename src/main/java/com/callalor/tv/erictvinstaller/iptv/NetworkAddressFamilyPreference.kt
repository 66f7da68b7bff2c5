package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException
import java.net.Inet4Address
import java.net.InetAddress
import java.util.concurrent.ConcurrentHashMap

/**
 * Famille d'adresse (IPv4 / IPv6) à essayer d'abord pour chaque serveur de flux : IPv4 d'abord,
 * sauf si une connexion IPv4 vers ce serveur vient d'échouer alors qu'il a aussi une adresse IPv6.
 */
object NetworkAddressFamilyPreference {
    /** How long a failed IPv4 connect keeps IPv6 first for that host. */
    const val IPV4_FAILURE_MEMORY_MS = 10L * 60L * 1000L

    private val ipv4FailedAtMs = ConcurrentHashMap<String, Long>()

    fun orderAddressesForStreamHost(host: String, addresses: List<InetAddress>): List<InetAddress> {
        val v4First = ExoPlainDnsOrder.ipv4First(addresses)
        val failedAt = ipv4FailedAtMs[host.lowercase()] ?: return v4First
        if (System.currentTimeMillis() - failedAt > IPV4_FAILURE_MEMORY_MS) return v4First
        return addresses.filter { it !is Inet4Address } + addresses.filterIsInstance<Inet4Address>()
    }

    /** A canceled call says nothing about the address, so it is not recorded. */
    fun noteConnectFailed(host: String, address: InetAddress?, canceled: Boolean, error: IOException) {
        if (canceled || address !is Inet4Address) return
        ipv4FailedAtMs[host.lowercase()] = System.currentTimeMillis()
    }
}
