// Stand-in for the "Nos recommandations" server (recommendations.example) that CallaLorRecommendations
// reads without authentication: GET /api/public/recommendations answers { items: [...] } with the
// recommendations it is given (title, type "film"/"serie", image, order, publishDate, createdAt), leaving
// out those whose publishDate is still to come, in their order.
package com.callalor.tv.stubs

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject

class RecommendationsServerStub(private val recommendations: JSONArray) {
    fun start(): RecommendationsServerStub {
        StubHttps.serve(HOST) { ex ->
            if (ex.requestMethod != "GET" || ex.requestURI.path != PATH) {
                StubHttps.send(ex, 404, "not found".toByteArray())
                return@serve
            }
            val today = LocalDate.now().toString()
            val items = (0 until recommendations.length()).map { recommendations.getJSONObject(it) }
                .filter { it.optString("publishDate").take(10).let { d -> d.isEmpty() || d <= today } }
                .sortedBy { it.optInt("order") }
            StubHttps.send(ex, 200, JSONObject().put("items", JSONArray(items)).toString().toByteArray(), "application/json")
        }
        return this
    }

    companion object {
        const val HOST = "recommendations.example"
        const val PATH = "/api/public/recommendations"
    }
}
