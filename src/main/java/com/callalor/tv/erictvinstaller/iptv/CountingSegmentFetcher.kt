package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

/**
 * Décorateur qui COMPTE chaque requête émise vers la source et note les refus de débit
 * dans le budget de requêtes.
 */
class CountingSegmentFetcher(
    private val base: CatchupSegmentFetcher,
    private val budget: TimeshiftRequestBudget
) : CatchupSegmentFetcher {

    @Throws(IOException::class)
    override fun open(url: String, fromByte: Long): CatchupSegmentResponse {
        // Counted before opening, so a request that throws IOException still uses budget.
        budget.note()
        val response = base.open(url, fromByte)
        // A refusal is noted on top of the count, never in place of it.
        if (TimeshiftRequestBudget.isRateRefusal(response.code)) {
            budget.noteRefusal()
        }
        return response
    }

    override fun closeAll() {
        base.closeAll()
    }

    override fun abortCurrent() {
        base.abortCurrent()
    }
}
