/*
 * Wraps deletion of an episode-jump digit as a no-argument callback that hands the captured value
 * and error states to deleteEpisodeJumpDigit.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class DeleteEpisodeJumpDigitAction(
    private val episodeJumpValue: MutableState<String>,
    private val episodeJumpError: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        deleteEpisodeJumpDigit(episodeJumpValue, episodeJumpError)
    }
}
