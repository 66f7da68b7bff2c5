/*
 * Disposable effect registering a row's FocusRequester under the playlist id in a shared map and
 * unregistering it on dispose.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.focus.FocusRequester

private class TravelRowFocusEffect(
    private val travelRowFocus: MutableMap<String, FocusRequester>,
    private val pl: XtreamPlaylist,
    private val travelRowRequester: FocusRequester
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult {
        travelRowFocus[pl.id] = travelRowRequester
        return object : DisposableEffectResult {
            override fun dispose() {
                // Identity check: if another effect has since stored its requester under the same
                // id, this dispose leaves that entry.
                if (travelRowFocus[pl.id] === travelRowRequester) {
                    travelRowFocus.remove(pl.id)
                }
            }
        }
    }
}
