/*
 * Bundles a program-guide fetch's optional error text, returned programs and optional HTTP status
 * code.
 */
package com.callalor.tv.erictvinstaller.iptv

data class XtreamProgramGuideResult(
    val error: String?,
    val programs: List<EpgProgram>,
    val httpCode: Int?
)
