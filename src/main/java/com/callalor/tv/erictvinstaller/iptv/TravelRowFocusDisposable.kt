/*
 * When its effect is disposed, it removes a playlist's focus requester from the shared map.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.focus.FocusRequester

class TravelRowFocusDisposable(
    private val travelRowFocus: MutableMap<String, FocusRequester>,
    private val pl: XtreamPlaylist,
    private val travelRowRequester: FocusRequester
) : DisposableEffectResult {
    override fun dispose() {
        // The check is by reference, so a newer requester stored under the same playlist id is
        // left in place.
        if (travelRowFocus[pl.id] === travelRowRequester) {
            travelRowFocus.remove(pl.id)
        }
    }
}
