/*
 * Frees the root focus requester when the owning Compose effect is disposed, but only for
 * timeshift playback outside mini mode.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

/** DisposableEffectResult qui libère le focus racine en timeshift hors mini-mode. */
internal class FreeRootFocusOnDispose(
    private val isTimeshiftContext: Boolean,
    private val isInMiniMode: Boolean,
    private val disposableEffectScope: DisposableEffectScope,
    private val rootFocus: FocusRequester,
) : DisposableEffectResult {
    override fun dispose() {
        // Both flags are captured at construction, so this checks the state from when the effect
        // started.
        if (isTimeshiftContext && !isInMiniMode) {
            // runCatching keeps a freeFocus failure from escaping dispose.
            runCatching { rootFocus.freeFocus() }
        }
    }
}
