package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

/**
 * Charge les badges locaux ; en cas d'échec, renvoie `EMPTY`.
 */
internal suspend fun loadAiSearchLocalBadgesSafely(context: Context): AiSearchLocalBadges {
    return try {
        AiSearchLocalBadges.load(context)
    } catch (_: Throwable) {
        AiSearchLocalBadges.EMPTY
    }
}
