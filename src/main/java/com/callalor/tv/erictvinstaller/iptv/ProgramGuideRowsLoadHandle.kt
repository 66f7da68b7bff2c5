/*
 * Pairs a Compose State of rows loading with its request token.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State

internal data class ProgramGuideRowsLoadHandle(
    val state: State<ProgramGuideRowsLoadState>,
    val requestToken: Any,
)
