/*
 * Sends a user message to the AI search client for interpretation in French, limited to labels for
 * the allowed content types.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import java.util.concurrent.CancellationException

internal suspend fun interpretAiSearchOutcome(
    context: Context,
    aiMessage: String,
    unrestrictedAiSearchTypes: List<ContentType>,
): AiSearchOutcome? = try {
    AiSearchClient.interpret(
        context = context,
        userMessage = aiMessage,
        allowedTypeLabels = aiSearchTypeLabels(unrestrictedAiSearchTypes),
        language = "fr",
    )
} catch (c: CancellationException) {
    // Cancellation propagates, while other failures become null.
    throw c
} catch (_: Exception) {
    null
}
