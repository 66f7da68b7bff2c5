/*
 * Result of a catch-up HLS playlist step: either a relay plan or a refusal reason.
 */
package com.callalor.tv.erictvinstaller.iptv

internal sealed class CatchupHlsPlaylistResult {
        data class Ok(val plan: CatchupRelayPlan) : CatchupHlsPlaylistResult()
        data class Refused(val reason: String) : CatchupHlsPlaylistResult()
    }
