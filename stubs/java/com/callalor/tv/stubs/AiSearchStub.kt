// Stand-in for the AI search proxy of the account server (tv-admin.example/iptv-admin/api/ai-search.php,
// RemoteConfigPrefs.DEFAULT_AI_SEARCH_URL): a bearer-authenticated JSON POST {action, query, language,
// contentTypes[, candidates, conversation]} answered with {ok, result}. "interpret" reads the query against
// the Xtream catalogue it is given (titles, categories; the type words film/série/chaîne/radio); "recommend"
// ranks the candidates the app sends by the query's words and returns the best as cards (streamKey "TYPE:id").
// No language model: the answers are computed from those words. The daily selection (ai-selection.php,
// DEFAULT_AI_SELECTION_URL, same token) answers {ok, result: {dateParis, title, items}}: the films and series of
// the catalogue, best rated first, as titles without their "(year)" plus year and type, for the day asked.
// Other paths of the host go to [fallback] (the account server stub when both run).
package com.callalor.tv.stubs

import com.sun.net.httpserver.HttpExchange
import java.text.Normalizer
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONArray
import org.json.JSONObject

class AiSearchStub(
    private val tokens: Set<String>,
    private val catalogue: JSONObject,
    private val fallback: ((HttpExchange) -> Unit)? = null,
) {
    /** Queries answered (refusals included). */
    val requests = AtomicInteger()

    /** Daily selections answered. */
    val selectionRequests = AtomicInteger()

    fun start(): AiSearchStub {
        StubHttps.serve(HOST) { ex ->
            when (ex.requestURI.path) {
                PATH -> handle(ex)
                SELECTION_PATH -> selection(ex)
                else -> fallback?.invoke(ex) ?: StubHttps.send(ex, 404, ByteArray(0))
            }
        }
        return this
    }

    private fun handle(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (token !in tokens) return answer(ex, 401, JSONObject().put("ok", false).put("message", "Jeton invalide."))
        val body = JSONObject(ex.requestBody.use { it.readBytes().decodeToString() })
        requests.incrementAndGet()
        val query = body.optString("query").trim()
        if (query.isEmpty()) return answer(ex, 400, JSONObject().put("ok", false).put("message", "Recherche vide."))
        val words = words(query)
        val result = when (body.optString("action")) {
            "interpret" -> interpret(query, words, body.optJSONArray("contentTypes"))
            "recommend" -> recommend(query, words, body.optJSONArray("candidates") ?: JSONArray())
            else -> return answer(ex, 400, JSONObject().put("ok", false).put("message", "Action inconnue."))
        }
        answer(ex, 200, JSONObject().put("ok", true).put("result", result))
    }

    private fun selection(ex: HttpExchange) {
        val token = ex.requestHeaders.getFirst("Authorization").orEmpty().removePrefix("Bearer ").trim()
        if (token !in tokens) return answer(ex, 401, JSONObject().put("ok", false).put("message", "Jeton invalide."))
        val body = JSONObject(ex.requestBody.use { it.readBytes().decodeToString() })
        selectionRequests.incrementAndGet()
        val items = listOf("vod_streams" to "VOD", "series" to "SERIES").flatMap { (key, type) ->
            val list = catalogue.optJSONArray(key) ?: JSONArray()
            (0 until list.length()).map { list.getJSONObject(it) to type }
        }.sortedByDescending { it.first.optString("rating").toDoubleOrNull() ?: 0.0 }.take(10).map { (item, type) ->
            val name = item.optString("name")
            val year = Regex("\\((\\d{4})\\)\\s*$").find(name)?.groupValues?.get(1)
            JSONObject().put("title", name.substringBeforeLast(" (").trim()).put("year", year ?: item.optString("year"))
                .put("contentType", type)
        }
        answer(ex, 200, JSONObject().put("ok", true).put("result", JSONObject()
            .put("dateParis", body.optString("dateParis")).put("title", "Sélection IA du jour").put("items", JSONArray(items))))
    }

    /** The catalogue title sharing most words with the query, the types its words ask for, its keywords. */
    private fun interpret(query: String, words: List<String>, allowed: JSONArray?): JSONObject {
        val titles = listOf("live_streams" to "LIVE", "vod_streams" to "VOD", "series" to "SERIES").flatMap { (key, type) ->
            val items = catalogue.optJSONArray(key) ?: JSONArray()
            (0 until items.length()).map { items.getJSONObject(it).optString("name") to type }
        }
        val best = titles.map { (name, type) -> Triple(name, type, words(name).count { it in words }) }
            .filter { it.third > 0 }.maxByOrNull { it.third }
        val asked = buildList {
            if (words.any { it in setOf("film", "films", "cinema") }) add("VOD")
            if (words.any { it in setOf("serie", "series", "saison") }) add("SERIES")
            if (words.any { it in setOf("chaine", "chaines", "tv", "direct") }) add("LIVE")
            if (words.any { it in setOf("radio", "radios") }) add("RADIO")
        }.ifEmpty { best?.let { listOf(if (it.second == "LIVE" && it.first.contains("radio", true)) "RADIO" else it.second) } ?: emptyList() }
        val allowedTypes = allowed?.let { a -> (0 until a.length()).map { a.getString(it) } }
        val keywords = words.filter { it.length > 2 && it !in STOP_WORDS }
        return JSONObject()
            .put("intent", if (best != null) "title" else "discover")
            .put("contentTypes", JSONArray(asked.filter { allowedTypes == null || it in allowedTypes }))
            .put("title", best?.first.orEmpty())
            .put("keywords", JSONArray(keywords))
            .put("cleanQuery", keywords.joinToString(" "))
            .put("language", "fr")
            .put("answer", if (best != null) "Je cherche « ${best.first} »." else "Je cherche « ${keywords.joinToString(" ").ifEmpty { query }} ».")
            .put("confidence", if (best != null) 0.7 else 0.3)
            .put("source", "stub")
    }

    /** The candidates holding most of the query's words (title, genre, synopsis), at most five. */
    private fun recommend(query: String, words: List<String>, candidates: JSONArray): JSONObject {
        val keywords = words.filter { it.length > 2 && it !in STOP_WORDS }
        val ranked = (0 until candidates.length()).map { candidates.getJSONObject(it) }
            .map { c -> c to words(listOf("t", "g", "s").joinToString(" ") { c.optString(it) }).count { it in keywords } }
            .filter { it.second > 0 }.sortedByDescending { it.second }.take(5)
        val items = JSONArray()
        ranked.forEach { (c, _) ->
            val title = c.getString("t")
            val matched = keywords.filter { it in words(title + " " + c.optString("g")) }
            items.put(JSONObject().put("title", title).put("streamKey", c.getString("k"))
                .put("contentType", c.getString("k").substringBefore(':'))
                .put("subtitle", listOf(c.optString("y"), c.optString("g")).filter { it.isNotBlank() }.joinToString(" · "))
                .put("reason", "Correspond à « ${matched.joinToString(" ")} »"))
        }
        val n = items.length()
        return JSONObject()
            .put("intent", "recommend")
            .put("answerItems", items)
            .put("answer", if (n == 0) "Rien dans le catalogue ne correspond à « $query »." else "Voici $n proposition${if (n > 1) "s" else ""} pour « $query ».")
            .put("confidence", if (n == 0) 0.2 else 0.8)
            .put("keywords", JSONArray(keywords))
            .put("source", "stub")
    }

    private fun answer(ex: HttpExchange, code: Int, json: JSONObject) =
        StubHttps.send(ex, code, json.toString().toByteArray(), "application/json; charset=utf-8")

    companion object {
        const val HOST = "tv-admin.example"
        const val PATH = "/iptv-admin/api/ai-search.php"
        const val SELECTION_PATH = "/iptv-admin/api/ai-selection.php"
        private val STOP_WORDS = setOf("les", "des", "une", "pour", "avec", "dans", "sur", "qui", "que", "quoi", "moi", "veux", "voir", "regarder")

        fun words(text: String): List<String> =
            Normalizer.normalize(text.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{Mn}+"), "")
                .split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
    }
}
