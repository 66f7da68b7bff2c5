/*
 * Calls the minuteState producer on the main dispatcher and returns the
 * DiagnosticReport.MinuteState it captures to the suspended caller.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun captureMinuteState(
    minuteState: () -> DiagnosticReport.MinuteState,
): DiagnosticReport.MinuteState = withContext(Dispatchers.Main) { minuteState() }
