// Stand-in for the sports feed the player's sports section reads (sports.example; no address or wire
// format for it is in the tree, see TvSportsFrSnapshotStore): GET /day.json?date=yyyy-MM-dd answers the
// broadcasts it is given that start on that Paris day, GET /events.json those starting from today, each
// as {competitions, broadcasts: [{m, t, c, s, sg, im, pr, ts, lv, ev, d}]} (m = start minute of the Paris day).
// A broadcast given is {title, start (ISO-8601 with offset), channel, sport, sportSlug, image,
// priority, live, event, duration (minutes)}; other documents answer 404.
// Results (live scores and history, the item keys SportsResultsServerStore/SportsResultsHistoryStore read):
// GET /live.json answers the results given that start today (Paris), GET /history.json?date= those of that
// day, each as {date, items: [{id, t, s, sg, p, cg, c, pt, sc, lv, mn, pa, m, ts}]}; a result given is
// {title, start, sport, sportSlug, competition, competitionSlug, channel, home, away, score, live, minute}.
// GET /standings.json?cg= answers the table given for that competition slug, {p, sg, generatedAt, items:
// [{r, e, pts, j, g, n, d, bp, bc}]}, from {label, sportSlug, rows: [{rank, team, points, played, wins,
// draws, losses, goalsFor, goalsAgainst}]} (rows as given: the app ranks them), 404 for another slug.
package com.callalor.tv.stubs

import java.time.LocalDate
import java.time.OffsetDateTime
import java.time.ZoneId
import org.json.JSONArray
import org.json.JSONObject

class SportsFeedStub(
    private val broadcasts: JSONArray,
    private val competitions: JSONArray = JSONArray(),
    private val results: JSONArray = JSONArray(),
    private val standings: JSONObject = JSONObject(),
) {
    fun start(): SportsFeedStub {
        StubHttps.serve(HOST) { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').mapNotNull {
                val i = it.indexOf('='); if (i > 0) it.substring(0, i) to java.net.URLDecoder.decode(it.substring(i + 1), "UTF-8") else null
            }.toMap()
            val today = LocalDate.now(PARIS)
            when (ex.requestURI.path) {
                "/live.json" -> return@serve sendResults(ex, today)
                "/history.json" -> return@serve query["date"]?.let { d -> runCatching { LocalDate.parse(d) }.getOrNull() }
                    ?.let { sendResults(ex, it) } ?: StubHttps.send(ex, 404, "not found".toByteArray())
                "/standings.json" -> return@serve sendStandings(ex, query["cg"].orEmpty())
            }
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
                    .put("cg", b.optString("competitionSlug"))
                    .put("im", b.optString("image"))
                    .put("pr", b.optInt("priority"))
                    .put("ts", start.toInstant().toEpochMilli())
                    .put("lv", if (b.optBoolean("live")) 1 else 0)
                    .put("ev", b.optString("event"))
                    .put("d", b.optInt("duration")))
            }
            val doc = JSONObject().put("competitions", competitions).put("broadcasts", items)
            StubHttps.send(ex, 200, doc.toString().toByteArray(), "application/json")
        }
        return this
    }

    /** The results given that start on [day] (Paris), as the live/history document's items. */
    private fun sendResults(ex: com.sun.net.httpserver.HttpExchange, day: LocalDate) {
        val items = JSONArray()
        for (i in 0 until results.length()) {
            val r = results.getJSONObject(i)
            val start = OffsetDateTime.parse(r.getString("start")).atZoneSameInstant(PARIS)
            if (start.toLocalDate() != day) continue
            items.put(JSONObject()
                .put("id", "r$i")
                .put("t", r.getString("title"))
                .put("s", r.optString("sport"))
                .put("sg", r.optString("sportSlug"))
                .put("p", r.optString("competition"))
                .put("cg", r.optString("competitionSlug"))
                .put("c", r.optString("channel"))
                .put("pt", JSONArray().put(r.optString("home")).put(r.optString("away")))
                .put("sc", r.optString("score"))
                .put("lv", if (r.optBoolean("live")) 1 else 0)
                .put("mn", r.optString("minute"))
                .put("m", start.hour * 60 + start.minute)
                .put("ts", start.toInstant().toEpochMilli()))
        }
        StubHttps.send(ex, 200, JSONObject().put("date", day.toString()).put("items", items).toString().toByteArray(), "application/json")
    }

    private fun sendStandings(ex: com.sun.net.httpserver.HttpExchange, cg: String) {
        val table = standings.optJSONObject(cg) ?: return StubHttps.send(ex, 404, "not found".toByteArray())
        val items = JSONArray()
        val rows = table.optJSONArray("rows") ?: JSONArray()
        for (i in 0 until rows.length()) {
            val row = rows.getJSONObject(i)
            items.put(JSONObject().put("r", row.optInt("rank")).put("e", row.optString("team")).put("pts", row.optInt("points"))
                .put("j", row.optInt("played")).put("g", row.optInt("wins")).put("n", row.optInt("draws")).put("d", row.optInt("losses"))
                .put("bp", row.optInt("goalsFor")).put("bc", row.optInt("goalsAgainst")))
        }
        val doc = JSONObject().put("p", table.optString("label")).put("sg", table.optString("sportSlug"))
            .put("generatedAt", LocalDate.now(PARIS).toString()).put("items", items)
        StubHttps.send(ex, 200, doc.toString().toByteArray(), "application/json")
    }

    companion object {
        const val HOST = "sports.example"
        private val PARIS: ZoneId = ZoneId.of("Europe/Paris")
    }
}
