/*
 * Pairs a Compose State of the external rows load with an opaque token.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.State

private data class ProgramGuideExternalRowsLoadHandle(
    val state: State<ProgramGuideExternalRowsLoadState>,
    val requestToken: Any
)
