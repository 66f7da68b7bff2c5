/*
 * Runs the direct action in an AI search response by sending the numeric id parsed from its stream
 * key to the live, VOD, series or radio handler, based on the parsed type.
 */
package com.callalor.tv.erictvinstaller.iptv

fun dispatchAiDirectAction(
    searchAiResponse: AppRootAiSearchResponse?,
    aiModeActive: Boolean,
    onAiDirectActionConsumed: (() -> Unit)?,
    onPlayLive: (Int) -> Unit,
    onPlayRadio: (Int) -> Unit,
    onOpenVod: (Int) -> Unit,
    onOpenSeries: (Int) -> Unit
) {
    val res = searchAiResponse ?: return
    if (!aiModeActive) return
    if (res.directAction.isBlank() || res.directActionKey.isBlank()) return
    val parsed = AiSearchCandidates.parseStreamKey(res.directActionKey) ?: return
    onAiDirectActionConsumed?.invoke()
    // The action is reported consumed before this check, so a confidence below 60 (a null
    // confidence counts as 0) opens nothing.
    if ((res.confidencePercent ?: 0) < 60) return
    when (parsed.first) {
        "LIVE" -> onPlayLive(parsed.second)
        "VOD" -> onOpenVod(parsed.second)
        "SERIES" -> onOpenSeries(parsed.second)
        "RADIO" -> onPlayRadio(parsed.second)
    }
}
