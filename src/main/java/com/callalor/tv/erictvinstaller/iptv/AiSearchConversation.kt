/*
 * Keeps a short, size-capped chat history for the AI search and condenses a search result into one
 * assistant line for that history. append cleans each side through textForTransport, adds only the
 * non-blank turns and keeps the newest MAX_TURNS. summarize passes a result to summarizeItems,
 * which builds the line in this order: card references, an optional clarify question, card titles,
 * then the answer and conclusion. Each part goes through appendWhole so the text stays within
 * MAX_ASSISTANT_TEXT.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object AiSearchConversation {
    /**
     * Counts single turns, not exchanges: an append with both sides present adds two turns, so ten
     * turns hold five exchanges.
     */
    const val MAX_TURNS = 10
    const val MAX_USER_TEXT = 2000
    const val MAX_ASSISTANT_TEXT = 1600

    fun append(
        current: List<AiSearchConversationTurn>,
        userText: String,
        assistantText: String,
    ): List<AiSearchConversationTurn> {
        val cleanUser = textForTransport("user", userText)
        // A user text that was given but cleans to blank drops the whole exchange, assistant reply
        // included, and the history comes back unchanged.
        if (userText.isNotBlank() && cleanUser.isBlank()) return current
        val cleanAssistant = textForTransport("assistant", assistantText)
        if (cleanUser.isBlank() && cleanAssistant.isBlank()) return current
        return buildList {
            addAll(current)
            if (cleanUser.isNotBlank()) add(AiSearchConversationTurn("user", cleanUser))
            if (cleanAssistant.isNotBlank()) add(AiSearchConversationTurn("assistant", cleanAssistant))
        }.takeLast(MAX_TURNS)
    }

    /**
     * Unknown roles map to an empty string, and callers treat that as a turn to drop.
     */
    internal fun textForTransport(role: String, text: String): String = when (role) {
        "user" -> AiSearchQueryPolicy.validate(text).query
        "assistant" -> text.trim().take(MAX_ASSISTANT_TEXT)
        else -> ""
    }

    fun summarize(result: AiSearchIntent, resolvedTypesByKey: Map<String, String?> = emptyMap()): String =
        summarizeItems(
            items = result.answerItems,
            answer = result.answer,
            clarifyQuestion = result.clarifyQuestion,
            conclusion = result.conclusion,
            resolvedTypesByKey = resolvedTypesByKey,
        )

    internal fun summarizeItems(
        items: List<AppRootAiSearchAnswerItem>,
        answer: String = "",
        clarifyQuestion: String = "",
        conclusion: String = "",
        resolvedTypesByKey: Map<String, String?> = emptyMap(),
    ): String {
        val ordered = AiSearchDisplayOrder.orderedItems(items, resolvedTypesByKey)
        val builder = StringBuilder()
        var included = 0

        if (ordered.isNotEmpty()) {
            builder.append("Ordre des cartes:")
            // Card references stop once they would exceed the reserved part of the summary budget.
            for ((index, item) in ordered.withIndex()) {
                val streamRef = AiSearchCandidates.parseStreamKey(item.streamKey)
                    ?.let { "${it.first}:${it.second}" }
                    ?: "information"
                // Example: the third card, with key parts 12 and 34, yields " 3.[12:34];". A card
                // whose key does not parse is shown as information.
                val part = " ${index + 1}.[$streamRef];"
                // The 1536 cap leaves 64 characters of the 1600 budget for the note, the question
                // and the titles that follow.
                if (builder.length + part.length > 1_536) break
                builder.append(part)
                included += 1
            }
            // Some cards got no reference, so the summary warns against guessing their numbers.
            if (included < ordered.size) {
                appendWhole(builder, "Autres cartes non memorisees : ne pas deviner leur numero.")
            }
        }
        if (clarifyQuestion.isNotBlank()) {
            appendWhole(builder, "Question posee: ${clarifyQuestion.take(160)}")
        }

        // Titles are numbered like the references above and only for cards that got a reference,
        // so the numbers match. The loop stops at the first title that does not fit.
        for ((index, item) in ordered.take(included).withIndex()) {
            val title = item.title.trim().take(90)
            val numbered = "${index + 1}. $title"
            if (!appendWhole(builder, numbered)) break
        }
        for (value in listOf(answer, conclusion)) {
            // Subtracts the three-character separator that appendWhole will add, so
            // take(remaining) fits exactly: with 1500 characters built, remaining is 97 and the
            // text ends at 1600.
            val remaining = MAX_ASSISTANT_TEXT - builder.length - if (builder.isEmpty()) 0 else 3
            if (remaining <= 0) break
            val clean = value.trim()
            if (clean.isNotEmpty()) appendWhole(builder, clean.take(remaining))
        }
        return builder.toString()
    }

    /**
     * Adds the value after a " | " separator only when it fits whole. On false nothing is written,
     * so callers can stop or skip without leaving partial text.
     */
    private fun appendWhole(builder: StringBuilder, value: String): Boolean {
        val separator = if (builder.isEmpty()) "" else " | "
        if (builder.length + separator.length + value.length > MAX_ASSISTANT_TEXT) return false
        builder.append(separator).append(value)
        return true
    }
}
