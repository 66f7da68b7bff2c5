/*
 * Closes the focus-index update channel when its Compose disposable effect is disposed, so later
 * sends to it fail.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import kotlinx.coroutines.channels.Channel

private class FocusIndexChannelCloser(
    private val focusIndexUpdates: Channel<Int>
) : DisposableEffectResult {
    override fun dispose() {
        focusIndexUpdates.close()
    }
}
