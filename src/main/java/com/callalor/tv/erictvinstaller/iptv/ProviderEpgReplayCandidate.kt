/*
 * Pairs an EPG program with its title key and source index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class ProviderEpgReplayCandidate(
    val program: EpgProgram,
    val titleKey: String,
    val sourceIndex: Int,
)
