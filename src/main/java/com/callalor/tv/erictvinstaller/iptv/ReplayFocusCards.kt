/*
 * Draws the focusable cards of the replay browser: one card per day in the day column and one per
 * catch-up programme. Each card keeps its own focused flag and fires its focus callback only when
 * focus is gained. Keys are sent through a remembered ReplayProgramKeyHandler, and a click runs
 * the card's main action. The background is the focus colour when focused, the selected colour
 * when only selected, and transparent otherwise.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Attaches a requester only when one is given, so the parent can make a single card its focus
 * target and leave the others untouched.
 */
private fun Modifier.replayFocusTarget(focusRequester: FocusRequester?): Modifier =
    if (focusRequester != null) focusRequester(focusRequester) else this

/**
 * Un jour de la colonne des jours : survolé, il devient le jour affiché ([onScrollToDay]) ; OK entre
 * dans ses programmes, Gauche rouvre le sélecteur de chaînes.
 */
@Composable
internal fun ReplayDayFocusCard(
    label: String,
    metaLabel: String,
    dayStartMs: Long,
    selected: Boolean,
    focusRequester: FocusRequester?,
    onFocusDay: () -> Unit,
    onOpenChannels: () -> Unit,
    onEnterDay: () -> Unit,
    onScrollToDay: () -> Unit,
) {
    // Mirrors the last focus state, so onFocusChanged can detect the unfocused-to-focused
    // transition and ignore repeated callbacks while focus stays.
    var focused by remember { mutableStateOf(false) }
    // Rebuilt only when onOpenChannels or onEnterDay change. The day card passes onEnterDay first,
    // onOpenChannels second and null third, unlike the programme card's three callbacks.
    val keys = remember(onOpenChannels, onEnterDay) { ReplayProgramKeyHandler(onEnterDay, onOpenChannels, null) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .replayFocusTarget(focusRequester)
            .onFocusChanged {
                // Runs only on gaining focus. Hovering a day first marks it focused, then scrolls
                // the programme list to it.
                if (it.isFocused && !focused) {
                    onFocusDay()
                    onScrollToDay()
                }
                // Updated after the check above, so the next callback compares against this state.
                focused = it.isFocused
            }
            .onKeyEvent { keys(it) }
            .background(if (focused) Color(0xFF3D7BFF) else if (selected) Color(0xFF243056) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onEnterDay)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The day label is cut to one line, and the meta line sits below it at lower opacity.
        Text(label, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(metaLabel, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
    }
}

/**
 * Un programme rattrapable : OK le lit depuis son début ([onOpenPlayer]) ; Gauche et Retour
 * reviennent aux jours. Un programme en cours montre sa part écoulée, un programme déjà vu sa
 * progression.
 */
@Composable
internal fun ReplayProgramFocusCard(
    title: String,
    subtitle: String,
    selected: Boolean,
    progress: com.callalor.tv.erictvinstaller.iptv.db.PlaybackEntity?,
    isCurrent: Boolean,
    currentProgressFraction: Float?,
    currentLabel: String?,
    replayArtwork: ReplayArtworkUi?,
    channelLogoUrl: String?,
    focusRequester: FocusRequester?,
    onFocus: () -> Unit,
    onGoLeft: () -> Unit,
    onGoRight: () -> Unit,
    onEnter: () -> Unit,
    onOpenPlayer: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    // Rebuilt only when one of the three callbacks it receives changes. onFocus and onOpenPlayer
    // are not passed to the handler, so they need no key.
    val keys = remember(onGoLeft, onGoRight, onEnter) { ReplayProgramKeyHandler(onGoRight, onGoLeft, onEnter) }
    // The live fraction wins. Otherwise the saved position over duration is used, for example 30
    // of 60 minutes gives 0.5. A zero duration gives no bar and avoids a division by zero.
    val fraction = currentProgressFraction
        ?: progress?.takeIf { it.durationMs > 0L }?.let { (it.positionMs.toFloat() / it.durationMs).coerceIn(0f, 1f) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .replayFocusTarget(focusRequester)
            .onFocusChanged {
                // Fires onFocus only on the transition into focus, not on every focus event.
                if (it.isFocused && !focused) onFocus()
                focused = it.isFocused
            }
            .onKeyEvent { keys(it) }
            .background(if (focused) Color(0xFF3D7BFF) else if (selected) Color(0xFF243056) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onOpenPlayer)
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        Text(title, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Row {
            Text(subtitle, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp)
            // The live label appears only when the card is current and a label was supplied.
            if (isCurrent && currentLabel != null) {
                Text("  $currentLabel", color = Color(0xFFFF5252), fontSize = 12.sp)
            }
        }
        // Shows the TMDB title only when it differs from the displayed one. It can differ by case
        // or punctuation, because matching compared normalised titles.
        replayArtwork?.matchedTitle?.takeIf { it != title }?.let {
            Text(it, color = Color.White.copy(alpha = 0.5f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        if (fraction != null) {
            // A full-width 3 dp track, with an inner bar whose width is the fraction of that
            // track.
            Box(modifier = Modifier.padding(top = 4.dp).fillMaxWidth().height(3.dp).background(Color.White.copy(alpha = 0.2f))) {
                Box(modifier = Modifier.fillMaxWidth(fraction).height(3.dp).background(Color(0xFFFF5252)))
            }
        }
    }
}
