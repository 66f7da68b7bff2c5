package com.callalor.tv.erictvinstaller.iptv

import java.util.TimeZone

internal fun replayProgramForRequestedStart(
    program: XtreamCatchupProgram,
    requestedStartPositionMs: Long,
    serverZone: TimeZone? = null
): XtreamCatchupProgram {
    // A zero or negative offset returns the program unchanged. Otherwise the start moves forward
    // by the offset and endRaw is dropped.
    if (requestedStartPositionMs <= 0L) return program

    return program.copy(
        startMs = program.startMs + requestedStartPositionMs,
        startRaw = XtreamServerClock.shiftWallRaw(
            program.startRaw,
            program.startMs,
            requestedStartPositionMs,
            serverZone
        ),
        endRaw = null
    )
}
