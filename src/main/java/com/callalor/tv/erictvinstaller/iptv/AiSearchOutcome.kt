/*
 * Result of one AI search call: success flag, optional intent, message and HTTP status.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class AiSearchOutcome(
    val ok: Boolean,
    val result: AiSearchIntent? = null,
    val message: String = "",
    val httpStatus: Int = 0
)
