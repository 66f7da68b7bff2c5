/*
 * A composable that only invokes its body and adds no layout or state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable

@Composable
internal fun VlcPlayerBytecodeChunk(body: @Composable () -> Unit) {
    body()
}
