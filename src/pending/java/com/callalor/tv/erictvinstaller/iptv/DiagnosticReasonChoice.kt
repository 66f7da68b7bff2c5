/*
 * Immutable state of the reason prompt: a CAPTURE press opens it and clears any reason, a RESEND
 * press closes it, and choose records a reason only while it is open.
 */
package com.callalor.tv.erictvinstaller.iptv

data class DiagnosticReasonChoice(
    val asked: Boolean = false,
    val reason: DiagnosticReason? = null,
) {
    fun afterPress(press: DiagnosticReport.Press): DiagnosticReasonChoice = when (press) {
        DiagnosticReport.Press.CAPTURE -> copy(asked = true, reason = null)
        DiagnosticReport.Press.RESEND -> closed()
        DiagnosticReport.Press.CONFIRM, DiagnosticReport.Press.IGNORE -> this
    }

    /**
     * Ignored when asked is false, so a choice made after closing leaves reason unchanged.
     */
    fun choose(chosen: DiagnosticReason): DiagnosticReasonChoice =
        if (asked) copy(reason = chosen) else this

    /**
     * Clears only asked and keeps any chosen reason.
     */
    fun closed(): DiagnosticReasonChoice = if (asked) copy(asked = false) else this

    // The reason picker is only shown in phases 1, 5 and 2.
    fun visible(phase: Int): Boolean =
        asked && (phase == 1 || phase == 5 || phase == 2)
}
