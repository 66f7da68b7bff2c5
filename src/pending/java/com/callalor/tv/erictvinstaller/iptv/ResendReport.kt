/*
 * Sends the unsent report again with the application context, then passes the send result and the
 * original entry to keepForResend.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

private suspend fun resendReport(context: Context, unsent: DiagnosticReport.Unsent): DiagnosticReport.Result =
    DiagnosticReport.keepForResend(
        DiagnosticReport.send(context.applicationContext, unsent.source, unsent.report),
        unsent,
    )
