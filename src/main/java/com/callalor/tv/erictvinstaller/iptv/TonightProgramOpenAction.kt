/*
 * Wraps an open callback and the program to pass it as a no-argument function.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Ouvre le programme affiché. */
internal class TonightProgramOpenAction(
    private val onOpenProgram: (TonightProgramUi) -> Unit,
    private val displayProgram: TonightProgramUi,
) : () -> Unit {
    override fun invoke() {
        onOpenProgram(displayProgram)
    }
}
