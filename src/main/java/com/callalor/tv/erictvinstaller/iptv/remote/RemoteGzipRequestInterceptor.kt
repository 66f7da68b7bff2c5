package com.callalor.tv.erictvinstaller.iptv.remote

import okhttp3.Interceptor
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import okio.GzipSink
import okio.buffer

/**
 * Compresse le corps des requetes en Gzip quand la taille depasse un seuil.
 *
 * Les requetes qui portent deja un header `Content-Encoding` partent telles quelles.
 *
 * Seuil : 1024 octets. Un corps de taille connue jusqu'a ce seuil n'est pas compresse.
 */
object RemoteGzipRequestInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val body = request.body ?: return chain.proceed(request)
        if (request.header("Content-Encoding") != null) return chain.proceed(request)
        val threshold = 1024L
        // If contentLength throws, the size is treated as unknown (-1).
        val size = runCatching { body.contentLength() }.getOrDefault(-1L)
        // Known sizes from 0 to 1024 bytes are sent as is. An unknown size (-1) is always
        // compressed.
        if (size in 0..threshold) return chain.proceed(request)

        val gzipped = request.newBuilder()
            .header("Content-Encoding", "gzip")
            .method(request.method, gzip(body))
            .build()
        return chain.proceed(gzipped)
    }

    private fun gzip(body: RequestBody): RequestBody = object : RequestBody() {
        override fun contentType() = body.contentType()
        // The compressed length is not known before writing, so -1 is returned and OkHttp sends
        // the body chunked.
        override fun contentLength() = -1L
        override fun writeTo(sink: BufferedSink) {
            val gzipSink = GzipSink(sink).buffer()
            body.writeTo(gzipSink)
            // Closing writes the gzip trailer. Without it the compressed stream would be
            // incomplete.
            gzipSink.close()
        }
    }
}
