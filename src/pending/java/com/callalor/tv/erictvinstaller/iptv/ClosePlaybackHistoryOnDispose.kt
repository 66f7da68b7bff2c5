/*
 * On effect disposal, stops observing lifecycle events for playback history and closes the history
 * entry given by the value held in a shared LongRef.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlin.jvm.internal.Ref

/** DisposableEffectResult qui retire l'observateur d'historique et ferme l'entrée d'historique. */
internal class ClosePlaybackHistoryOnDispose(
    private val historyLifecycleOwner: LifecycleOwner,
    private val historyObserver: LifecycleEventObserver,
    private val historyOpening: Ref.LongRef,
) : DisposableEffectResult {
    override fun dispose() {
        historyLifecycleOwner.lifecycle.removeObserver(historyObserver)
        // The ref is read at dispose time, so any value stored into it after construction is the
        // one passed to close.
        PlaybackHistory.close(historyOpening.element)
    }
}
