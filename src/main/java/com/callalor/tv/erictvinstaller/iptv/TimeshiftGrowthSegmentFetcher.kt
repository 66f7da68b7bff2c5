package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Demandes du relais au fournisseur (OkHttp) : l'adresse du catch-up à partir d'un octet (Range) ;
 * un serveur qui ignore la plage renvoie tout le fichier, dont les [CatchupSegmentResponse.skipBytes]
 * premiers octets sont déjà là.
 */
class TimeshiftGrowthSegmentFetcher(
    private val headers: Map<String, String>,
    timings: CatchupRelayTimings,
) : CatchupSegmentFetcher {
    private val client: OkHttpClient = ProviderTlsTrust.videoClientBuilder(OkHttpClient.Builder())
        .connectTimeout(timings.requestHeadMs.toLong(), TimeUnit.MILLISECONDS)
        .readTimeout(timings.reconnectMs.toLong(), TimeUnit.MILLISECONDS)
        .build()
    @Volatile private var current: Call? = null
    /** Dernière croissance du fichier servi (horloge monotone), 0 avant la première. */
    @Volatile var lastGrownAtMs = 0L
        private set

    fun noteGrownNow() {
        lastGrownAtMs = SystemClock.elapsedRealtime()
    }

    @Throws(IOException::class)
    override fun open(url: String, fromByte: Long): CatchupSegmentResponse {
        val request = Request.Builder().url(url).apply {
            headers.forEach { (name, value) -> header(name, value) }
            if (fromByte > 0L) header("Range", "bytes=$fromByte-")
        }.build()
        val call = client.newCall(request).also { current = it }
        val response = call.execute()
        val body = response.body
        val skip = if (fromByte > 0L && response.code == 200) fromByte else 0L
        return CatchupSegmentResponse(response.code, body?.byteStream(), skip, body?.contentLength() ?: -1L, response)
    }

    override fun closeAll() {
        current?.cancel()
    }
}
