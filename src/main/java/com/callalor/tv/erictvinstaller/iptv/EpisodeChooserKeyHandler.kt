/*
 * Decides what a key press does inside the episode chooser. While the jump pad is shown, remote
 * digit keys feed the typed episode number. Back or Escape is first offered to
 * handleChooserBackInside, which receives the season and focus state this handler holds; only if
 * that leaves the key unconsumed does the chooser close. Any other key, and every key-up, is
 * returned unhandled so normal focus navigation still runs.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.CoroutineScope

internal class EpisodeChooserKeyHandler(
    private val onClose: () -> Unit,
    private val showEpisodeJumpPad: MutableState<Boolean>,
    private val episodeJumpValue: MutableState<String>,
    private val episodeJumpError: MutableState<String?>,
    private val episodeListFocusEnabled: MutableState<Boolean>,
    private val selectedSeason: Int,
    private val scope: CoroutineScope,
    private val focusedSeasonNumber: MutableIntState,
    private val selectedSeasonIndex: Int,
    private val seasonListState: LazyListState,
    private val seasonFocusRequestNonce: MutableIntState,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Digit capture runs only while the pad is visible and only on key-down, so each press
        // adds one digit; a non-digit key falls through to the Back check below.
        if (showEpisodeJumpPad.value && event.type == KeyEventType.KeyDown) {
            extractRemoteDigit(event)?.let { digit ->
                pushEpisodeJumpDigit(episodeJumpValue, episodeJumpError, digit)
                return true
            }
        }
        if (event.type != KeyEventType.KeyDown) {
            return false
        }
        // Back is always reported as consumed here, whether it was handled inside or closed the
        // chooser, so it never reaches an outer handler.
        if (event.key == Key.Back || event.key == Key.Escape) {
            val consumed =
                handleChooserBackInside(
                    showEpisodeJumpPad = showEpisodeJumpPad,
                    episodeJumpError = episodeJumpError,
                    episodeListFocusEnabled = episodeListFocusEnabled,
                    selectedSeason = selectedSeason,
                    scope = scope,
                    focusedSeasonNumber = focusedSeasonNumber,
                    selectedSeasonIndex = selectedSeasonIndex,
                    seasonListState = seasonListState,
                    seasonFocusRequestNonce = seasonFocusRequestNonce,
                )
            if (!consumed) {
                onClose()
            }
            return true
        }
        return false
    }
}
