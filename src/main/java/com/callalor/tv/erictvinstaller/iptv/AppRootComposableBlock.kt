package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable

/** Draws [content] in place: the block the section hosts wrap their body in. */
@Composable
internal fun AppRootComposableBlock(content: @Composable () -> Unit) {
    content()
}
