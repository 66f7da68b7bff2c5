package com.callalor.tv.erictvinstaller.iptv

/**
 * Ticket allowing the next TS piece to be planned for the piece being played.
 *
 * @property url URL of the piece being played, for which this ticket applies.
 * @property urlStartWallClockMs wall-clock start position of the piece.
 * @property programEndWallClockMs end of the program window.
 * @property maxLookbackMs archive depth.
 * @property planner produces the URL of the next piece from a [TimeshiftChainPolicy.NextPiecePlan].
 */
class TimeshiftChainTicket(
    val url: String,
    val urlStartWallClockMs: Long,
    val programEndWallClockMs: Long,
    val maxLookbackMs: Long,
    val planner: (TimeshiftChainPolicy.NextPiecePlan) -> String?,
)
