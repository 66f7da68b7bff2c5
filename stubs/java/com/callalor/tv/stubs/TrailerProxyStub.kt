// Stand-in for the trailer proxy (media.trailerproxy.example) that TrailerResolver asks for a YouTube
// trailer's playable sources: GET /resolve?youtubeKey=K answers {"sources":[{url,label,videoOnly,container}]}
// for a key of the table it is given (key -> media file, stubs/data/trailers/trailers.json), the first
// ask of a key 202 {"status":"pending"} while it "prepares" the file, 404 for an unknown key; it serves
// the files under /files/<key>.<ext>. A proxy token, when the app sends one, must be the one given.
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.net.URLDecoder
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TrailerProxyStub(private val files: Map<String, File>, private val token: String? = null) {
    constructor(table: File) : this(JSONObject(table.readText()).let { json ->
        json.keys().asSequence().associateWith { File(table.parentFile, json.getString(it)) }
    })

    private val prepared = ConcurrentHashMap.newKeySet<String>()

    fun start(): TrailerProxyStub {
        StubHttps.serve(HOST) { answer(it) }
        return this
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        if (path.startsWith("/files/")) {
            val key = path.removePrefix("/files/").substringBeforeLast('.')
            val file = files[key]?.takeIf { it.isFile } ?: return StubHttps.send(ex, 404, ByteArray(0))
            return StubHttps.send(ex, 200, file.readBytes(), "video/${file.extension}")
        }
        if (path.trimEnd('/') != "/resolve") return StubHttps.send(ex, 404, ByteArray(0))
        if (token != null && ex.requestHeaders.getFirst("X-Trailer-Token") != token) return StubHttps.send(ex, 401, ByteArray(0))
        val key = (ex.requestURI.rawQuery ?: "").split('&').firstOrNull { it.startsWith("youtubeKey=") }
            ?.let { URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val file = key?.let { files[it] }?.takeIf { it.isFile } ?: return StubHttps.send(ex, 404, ByteArray(0))
        if (prepared.add(key)) {
            return StubHttps.send(ex, 202, JSONObject().put("status", "pending").put("retryAfterMs", 200).toString().toByteArray(), "application/json")
        }
        val source = JSONObject().put("url", "https://$HOST/files/$key.${file.extension}").put("label", "720p")
            .put("videoOnly", false).put("container", file.extension)
        StubHttps.send(ex, 200, JSONObject().put("sources", JSONArray().put(source)).toString().toByteArray(), "application/json")
    }

    companion object {
        const val HOST = "media.trailerproxy.example"
    }
}
