/*
 * On disposal, calls whichever focus-lost callback the state holds at that moment, rather than one
 * captured when this object was created.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class LatestFocusLostDisposable(private val latestFocusLost: State<() -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        latestFocusLost.value()
    }
}
