package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/** Interroge en parallèle les hôtes de statut des trois serveurs DNS Eric (IO, EU, OVH). */
suspend fun checkEricDnsServersForStatus(): EricDnsServerStatus = coroutineScope {
    val io = async { ericIoCheck() }
    val eu = async { ericEuCheck() }
    val ovh = async { ericOvhCheck() }
    EricDnsServerStatus(ericIo = io.await(), ericEu = eu.await(), ericOvh = ovh.await())
}

/** Vrai si l'hôte de statut répond en HTTP(S) par un code 2xx/3xx dans les 3 s ; toute erreur compte comme non. */
suspend fun testEricDnsServerHttp(host: String): Boolean = withContext(Dispatchers.IO) {
    runCatching {
        val connection = URL("https://$host/").openConnection() as HttpURLConnection
        connection.connectTimeout = 3000
        connection.readTimeout = 3000
        try {
            connection.responseCode in 200..399
        } finally {
            connection.disconnect()
        }
    }.getOrDefault(false)
}
