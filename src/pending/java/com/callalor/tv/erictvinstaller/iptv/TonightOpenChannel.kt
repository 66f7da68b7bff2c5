/*
 * Adapts openTonightProgram into a two-argument function object by binding the channel-open
 * callback and the detail state it receives.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlin.Pair

internal class TonightOpenChannel(
    private val onOpenChannel: (XtreamStream) -> Unit,
    private val tonightDetail: MutableState<Pair<XtreamStream, TonightProgramUi>?>,
) : (XtreamStream, TonightProgramUi) -> Unit {
    override fun invoke(stream: XtreamStream, ui: TonightProgramUi) = openTonightProgram(onOpenChannel, tonightDetail, stream, ui)
}
