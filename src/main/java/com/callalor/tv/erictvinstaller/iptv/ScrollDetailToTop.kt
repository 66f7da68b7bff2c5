package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.ScrollState

/** Ramène le panneau de détails à son positionnement initial (haut). */
internal suspend fun scrollDetailToTop(detailScrollState: ScrollState) {
    // Jumps straight to offset 0 without animation.
    detailScrollState.scrollTo(0)
}
