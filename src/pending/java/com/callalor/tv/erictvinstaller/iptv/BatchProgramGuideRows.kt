/*
 * Builds one program guide row per channel in the batch. Each channel is paired with the primary
 * program list at the same index, and the shared period, window and fallback arguments are passed
 * on to `buildRow`.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.ranges.LongRange

private fun batchProgramGuideRows(
    batchChannels: List<XtreamStream>,
    batchedPrimaryPrograms: List<List<EpgProgram>>,
    fallbackProgramsByStreamId: Map<Int, List<EpgProgram>>,
    period: ProgramGuideTab,
    programLimit: Int,
    nowMs: Long,
    fromMs: Long,
    periodWindow: LongRange
): List<ProgramGuideRowUi> {
    // Rows keep channel order and count. If there are three channels but two primary lists, the
    // third channel gets an empty list.
    return batchChannels.mapIndexed { index, channel ->
        buildRow(
            fallbackProgramsByStreamId = fallbackProgramsByStreamId,
            period = period,
            programLimit = programLimit,
            nowMs = nowMs,
            fromMs = fromMs,
            periodWindow = periodWindow,
            channel = channel,
            primaryPrograms = batchedPrimaryPrograms.getOrElse(index) { emptyList() },
        )
    }
}
