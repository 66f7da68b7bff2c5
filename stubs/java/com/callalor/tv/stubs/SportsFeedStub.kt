// Stand-in for the sports feed the player's sports section reads (sports.example; no address or wire
// format for it is in the tree, see TvSportsFrSnapshotStore): GET /day.json?date=yyyy-MM-dd answers the
// broadcasts it is given that start on that Paris day, GET /events.json those starting from today, each
// as {competitions, broadcasts: [{m, t, c, s, sg, im, pr, ts, lv}]} (m = start minute of the Paris day).
// A broadcast given is {title, start (ISO-8601 with offset), channel, sport, sportSlug, image,
// priority, live}; other documents answer 404.
package com.callalor.tv.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class SportsFeedStub(private val broadcasts: JSONArray, private val competitions: JSONArray = JSONArray()) {
    fun start(): SportsFeedStub {
        StubHttps.serve(HOST) { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').mapNotNull {
                val i = it.indexOf('='); if (i > 0) it.substring(0, i) to java.net.URLDecoder.decode(it.substring(i + 1), "UTF-8") else null
            }.toMap()
            val today = LocalDate.now(PARIS)
            val keep: ((LocalDate) -> Boolean)? = when (ex.requestURI.path) {
                "/day.json" -> query["date"]?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() }?.let { day -> { it == day } }
                "/events.json" -> { d -> !d.isBefore(today) }
                else -> null
            }
            if (ex.requestMethod != "GET" || keep == null) {
                StubHttps.send(ex, 404, "not found".toByteArray())
                return@serve
            }
            val items = JSONArray()
            for (i in 0 until broadcasts.length()) {
                val b = broadcasts.getJSONObject(i)
                val start = OffsetDateTime.parse(b.getString("start")).atZoneSameInstant(PARIS)
                if (!keep(start.toLocalDate())) continue
                items.put(JSONObject()
                    .put("m", start.hour * 60 + start.minute)
                    .put("t", b.getString("title"))
                    .put("c", b.optString("channel"))
                    .put("s", b.optString("sport"))
                    .put("sg", b.optString("sportSlug"))
                    .put("im", b.optString("image"))
                    .put("pr", b.optInt("priority"))
                    .put("ts", start.toInstant().toEpochMilli())
                    .put("lv", if (b.optBoolean("live")) 1 else 0))
            }
            val doc = JSONObject().put("competitions", competitions).put("broadcasts", items)
            StubHttps.send(ex, 200, doc.toString().toByteArray(), "application/json")
        }
        return this
    }

    companion object {
        const val HOST = "sports.example"
        private val PARIS: ZoneId = ZoneId.of("Europe/Paris")
    }
}
