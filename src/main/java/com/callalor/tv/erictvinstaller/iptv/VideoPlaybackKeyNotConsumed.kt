/*
 * A key handler that never consumes an event and always returns false.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.KeyEvent

private object VideoPlaybackKeyNotConsumed : (KeyEvent) -> Boolean {
    override fun invoke(p1: KeyEvent): Boolean = false
}
