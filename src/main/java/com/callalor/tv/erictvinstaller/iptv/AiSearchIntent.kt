/*
 * Immutable value grouping one AI search response: requested intent and content types, title,
 * person, genre and episode hints, answer text and items, confidence, source, clarifying question,
 * action and follow-ups.
 */
package com.callalor.tv.erictvinstaller.iptv

/**
 * Only season, episode and year are nullable, so they are the only fields that can be marked
 * absent.
 */
internal data class AiSearchIntent(
    val intent: String,
    val contentTypes: List<String>,
    val title: String,
    val person: String,
    val genre: String,
    val season: Int?,
    val episode: Int?,
    val year: Int?,
    val language: String,
    val keywords: List<String>,
    val cleanQuery: String,
    val suggestions: List<String>,
    val answer: String,
    val answerItems: List<AppRootAiSearchAnswerItem>,
    val conclusion: String,
    val timeWindow: String,
    val confidence: Double,
    val source: String,
    val clarifyQuestion: String,
    val clarifyOptions: List<String>,
    val action: String,
    val followUps: List<String>,
)
