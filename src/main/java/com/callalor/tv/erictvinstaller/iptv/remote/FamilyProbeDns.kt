package com.callalor.tv.erictvinstaller.iptv.remote

import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

import okhttp3.Dns

/**
 * Résolveur de la sonde de famille : résolution bornée du [SyncDns] partagé, rognée
 * aux adresses de la famille demandée, pour que la connexion ne puisse jamais
 * utiliser l'autre famille.
 */
internal class FamilyProbeDns(private val wantV6: Boolean) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // Filtering after the shared lookup leaves a dual-stack host with only the requested
        // family, so the probe cannot fall back to the other one.
        val family = SyncDns.bounded().lookup(hostname)
            .filter { (it is Inet6Address) == wantV6 }
        // An empty family throws UnknownHostException instead of returning an empty list.
        if (family.isEmpty()) {
            throw UnknownHostException(
                "aucune adresse ${if (wantV6) "IPv6" else "IPv4"} pour $hostname",
            )
        }
        return family
    }
}
