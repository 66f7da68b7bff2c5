package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

// Puts the saved panel alpha back on dispose unless the previewed appearance was committed.
class SavedPanelAlphaRestorer(
    private val savedPanelAlpha: Float,
    private val appearanceCommittedDelegate: MutableState<Boolean>
) : DisposableEffectResult {
    /**
     * Reads the flag when dispose runs, not when the effect started, so a commit made after the
     * preview began keeps the previewed alpha.
     */
    override fun dispose() {
        if (!appearanceCommittedDelegate.value) PosterFocusStyle.previewPanelAlpha(savedPanelAlpha)
    }
}
