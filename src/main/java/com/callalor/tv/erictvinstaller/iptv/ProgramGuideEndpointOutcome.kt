/*
 * Records one guide endpoint response: status code, raw body, parse flag, programs.
 */
package com.callalor.tv.erictvinstaller.iptv

private data class ProgramGuideEndpointOutcome(
    val code: Int,
    val body: String,
    val parsed: Boolean,
    val programs: List<EpgProgram>
)
