// Stand-in for tv-programme.com, the TV listings site that TvProgrammeComSnapshotStore reads for the
// "Ce soir" guide: "/" is today's page with every channel's programmes, "/chaine/<slug>/" one
// channel's day. The pages are built from the channels and programmes it is given (start "HH:mm" on
// today's date, or the next day with "day": 1, in the JVM's time zone), as <article class="programme">
// blocks (see TvProgrammeComSnapshotStore).
package com.callalor.tv.stubs

import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import org.json.JSONObject

class TvProgrammeStub(private val guide: JSONObject) {
    fun start(): TvProgrammeStub {
        HOSTS.forEach { host -> StubHttps.serve(host) { ex -> answer(ex) } }
        return this
    }

    private fun answer(ex: com.sun.net.httpserver.HttpExchange) {
        val path = ex.requestURI.path
        val channels = guide.getJSONArray("channels").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }
        val chosen = when {
            path == "/" -> channels
            path.startsWith("/chaine/") -> channels.filter { "/chaine/${it.getString("slug")}/" == path }.ifEmpty { null }
            else -> null
        }
        if (chosen == null) {
            StubHttps.send(ex, 404, "<html><body>introuvable</body></html>".toByteArray(), "text/html")
            return
        }
        val html = StringBuilder("<html><body>\n")
        chosen.forEach { ch -> programmes(ch).forEach { html.append(it) } }
        html.append("</body></html>\n")
        StubHttps.send(ex, 200, html.toString().toByteArray(), "text/html; charset=utf-8")
    }

    private fun programmes(ch: JSONObject): List<String> {
        val name = esc(ch.getString("name"))
        val url = "https://$HOST/chaine/${ch.getString("slug")}/"
        val list = ch.getJSONArray("programmes")
        return (0 until list.length()).map { i ->
            val p = list.getJSONObject(i)
            val start = LocalDate.now().plusDays(p.optLong("day", 0)).atTime(LocalTime.parse(p.getString("start")))
                .atZone(ZoneId.systemDefault()).toOffsetDateTime().format(DateTimeFormatter.ISO_OFFSET_DATE_TIME)
            buildString {
                append("<article class=\"programme\" data-channel=\"$name\" data-channel-url=\"$url\">")
                append("<time datetime=\"$start\">${p.getString("start")}</time>")
                append("<h3 class=\"title\"><a href=\"https://$HOST/programme/${ch.getString("slug")}-$i/\">${esc(p.getString("title"))}</a></h3>")
                p.optString("genre").takeIf { it.isNotEmpty() }?.let { append("<span class=\"genre\">${esc(it)}</span>") }
                p.optString("description").takeIf { it.isNotEmpty() }?.let { append("<p class=\"description\">${esc(it)}</p>") }
                append("</article>\n")
            }
        }
    }

    private fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    companion object {
        const val HOST = "tv-programme.com"
        val HOSTS = listOf(HOST, "www.$HOST")
    }
}
