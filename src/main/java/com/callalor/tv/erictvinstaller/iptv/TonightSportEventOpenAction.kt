package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/** OK sur une retransmission de la rangée sport : retient le début du programme et ouvre sa chaîne. */
internal class TonightSportEventOpenAction(
    private val onOpenChannel: (XtreamStream) -> Unit,
    private val tonightDetailProgramMs: MutableState<Long?>,
) : (XtreamStream, TonightProgramUi) -> Unit {
    override fun invoke(stream: XtreamStream, program: TonightProgramUi) {
        tonightDetailProgramMs.value = program.startMs
        onOpenChannel(stream)
    }
}
