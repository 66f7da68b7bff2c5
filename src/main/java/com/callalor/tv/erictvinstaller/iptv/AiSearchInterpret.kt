/*
 * Sends one AI search request and turns the server reply into an AiSearchOutcome. The query is
 * validated first. A JSON payload is then built with the action, language, content types, the
 * capped candidate list and the cleaned conversation. Without candidates it asks to interpret
 * through the plain client; with candidates it asks to recommend through the recommend client.
 * Failures, from a missing login to unreadable JSON, end as an unsuccessful outcome with a French
 * message, except cancellation, which is rethrown.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale
import java.util.concurrent.CancellationException

internal suspend fun interpretAiSearch(
    query: String,
    context: Context,
    candidates: List<AiSearchCandidateInfo>,
    retryPass: Boolean,
    language: String,
    contentTypes: List<String>,
    conversation: List<AiSearchConversationTurn> = emptyList(),
): AiSearchOutcome {
    return try {
        val validation = AiSearchQueryPolicy.validate(query)
        // This return leaves the function before any network work, and the outcome carries the
        // validation message.
        validation.errorMessage?.let { message ->
            return AiSearchOutcome(false, null, message)
        }
        val payload = JSONObject()
        val action = if (candidates.isEmpty()) "interpret" else "recommend"
        payload.put("action", action)
        if (retryPass) payload.put("retryPass", true)
        payload.put("query", validation.query)
        payload.put("language", AiSearchClient.normalizeLanguage(language))
        payload.put("contentTypes", JSONArray(AiSearchClient.normalizeContentTypes(contentTypes)))
        if (candidates.isNotEmpty()) {
            val array = JSONArray()
            // At most 240 candidates are sent, each with one-letter keys and every field trimmed
            // and cut. Blank optional fields are left out, and v is set only for watched items.
            candidates.take(240).forEach { candidate ->
                array.put(JSONObject().apply {
                    put("k", candidate.key.take(24))
                    put("t", candidate.title.trim().take(70))
                    candidate.year.trim().takeIf { it.isNotBlank() }?.let { put("y", it.take(8)) }
                    candidate.genre.trim().takeIf { it.isNotBlank() }?.let { put("g", it.take(24)) }
                    candidate.rating.trim().takeIf { it.isNotBlank() }?.let { put("r", it.take(6)) }
                    candidate.program.trim().takeIf { it.isNotBlank() }?.let { put("p", it.take(110)) }
                    candidate.age.trim().takeIf { it.isNotBlank() }?.let { put("a", it.take(6)) }
                    candidate.synopsis.trim().takeIf { it.isNotBlank() }?.let { put("s", it.take(120)) }
                    if (candidate.watched) put("v", "1")
                })
            }
            payload.put("candidates", array)
        }
        val safeConversation = conversation.takeLast(AiSearchConversation.MAX_TURNS)
        if (safeConversation.isNotEmpty()) {
            val array = JSONArray()
            safeConversation.forEach { turn ->
                val role = turn.role.trim().lowercase(Locale.US)
                val text = AiSearchConversation.textForTransport(role, turn.text)
                if (role == "user" || role == "assistant") {
                    if (text.isNotBlank()) {
                        array.put(JSONObject().apply {
                            put("role", role)
                            put("text", text)
                        })
                    }
                }
            }
            // The array is sent even when every turn was dropped and it is empty.
            payload.put("conversation", array)
        }
        // A null request means no authenticated session, so no call is made.
        val request = AiSearchClient.authenticatedPost(context, payload)
            ?: return AiSearchOutcome(false, null, "Connexion serveur requise.")
        val client = if (candidates.isEmpty()) AiSearchClient.client else AiSearchClient.recommendClient
        val call = client.newCall(request)
        val response = call.awaitAiResponse()
        val body = response.body.orEmpty()
        if (!response.isSuccessful || body.isBlank()) {
            // Tries to read a server message from the error body. An unparsable body falls back to
            // the generic message, and the HTTP code is kept in the outcome.
            val message = runCatching { JSONObject(body).optString("message").trim() }
                .getOrDefault("")
                .ifBlank { "Recherche intelligente indisponible." }
            AiSearchOutcome(false, null, message, response.code)
        } else {
            val json = JSONObject(body)
            // A successful HTTP reply can still report failure through ok, and keeps its code.
            if (!json.optBoolean("ok", false)) {
                AiSearchOutcome(
                    false,
                    null,
                    json.optString("message").trim().ifBlank { "Recherche intelligente indisponible." },
                    response.code,
                )
            } else {
                val result = json.optJSONObject("result")
                    ?: return AiSearchOutcome(false, null, "Recherche intelligente incomplete.")
                AiSearchOutcome(true, AiSearchClient.parseResult(result))
            }
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        AiSearchOutcome(false, null, "Recherche intelligente indisponible.")
    }
}
