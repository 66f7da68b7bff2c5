package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Calcule les badges locaux uniquement si le mode IA et une réponse sont actifs (sinon `EMPTY`).
 */
internal suspend fun ProduceStateScope<AiSearchLocalBadges>.produceAiSearchLocalBadges(
    aiModeActive: Boolean,
    searchAiResponse: AppRootAiSearchResponse?,
    context: Context
) {
    // Reset to EMPTY when AI mode is off or there is no response, so stale badges are not kept.
    value =
        if (!aiModeActive || searchAiResponse == null) {
            AiSearchLocalBadges.EMPTY
        } else {
            // The load runs on the IO dispatcher, off the main thread. Only the result is assigned
            // to the state.
            withContext(Dispatchers.IO) {
                loadAiSearchLocalBadgesSafely(context)
            }
        }
}
