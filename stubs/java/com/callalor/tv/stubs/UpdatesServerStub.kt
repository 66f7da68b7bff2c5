// Stand-in for the updates server (apk.updates.example, and updates.example/apk/): serves the files
// of a folder, and an updates.json manifest built from them (size, date, SHA-256; package and
// version from an optional "<file>.json" beside each file, whose fields win).
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class UpdatesServerStub(private val dir: File) {
    fun start(): UpdatesServerStub {
        StubHttps.serve("apk.updates.example") { handle(it, "https://apk.updates.example/") }
        StubHttps.serve("updates.example") { handle(it, "https://updates.example/apk/") }
        return this
    }

    /** A "<file>.json" beside a file holds that file's fields; it is not served itself. */
    private fun isMeta(f: File) = f.name.endsWith(".json") && File(f.path.removeSuffix(".json")).isFile

    private fun files(): List<File> =
        dir.listFiles { f -> f.isFile && !isMeta(f) }.orEmpty().sortedBy { it.name }

    fun manifest(base: String): JSONObject {
        val items = JSONArray()
        for (f in files()) {
            val meta = File(dir, f.name + ".json").takeIf { it.isFile }?.let { JSONObject(it.readText()) } ?: JSONObject()
            val sha = sha256(f)
            // What "<file>.json" gives wins over what is computed from the file.
            items.put(JSONObject().apply {
                put("fileName", f.name)
                put("url", base + f.name)
                put("size", f.length())
                put("updatedAt", f.lastModified())
                put("sha256", sha)
                put("etag", sha.take(16))
                meta.keys().forEach { put(it, meta.get(it)) }
            })
        }
        return JSONObject().put("manifestVersion", files().maxOfOrNull { it.lastModified() } ?: 0L).put("items", items)
    }

    private fun handle(ex: HttpExchange, base: String) {
        val path = ex.requestURI.path.removePrefix("/apk/").removePrefix("/")
        if (path == "updates.json") {
            StubHttps.send(ex, 200, manifest(base).toString().toByteArray(), "application/json")
            return
        }
        val f = File(dir, path).takeIf { path.isNotEmpty() && !path.contains("..") && it.isFile && !isMeta(it) }
        if (f == null) {
            StubHttps.send(ex, 404, ByteArray(0))
            return
        }
        val http = SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).apply { timeZone = TimeZone.getTimeZone("GMT") }
        ex.responseHeaders.set("Last-Modified", http.format(f.lastModified()))
        ex.responseHeaders.set("ETag", sha256(f).take(16))
        StubHttps.send(ex, 200, f.readBytes(), "application/vnd.android.package-archive")
    }

    private fun sha256(f: File): String =
        MessageDigest.getInstance("SHA-256").digest(f.readBytes()).joinToString("") { "%02x".format(it) }
}
