/*
 * Draws one cast member card in a horizontal rail: a fixed-width focusable column with the name
 * and, when there is one, the role. Focus turns the card white and is reported through onFocused.
 * Keys go to CastCardKeyHandler before the card's own handling, with the up/down callbacks, the
 * focus targets and whether the card is at either end of the row. A null onClick leaves the card
 * focusable but not clickable.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Carte d'un acteur de la distribution ([CinematicCastRailItem]) : nom et rôle ; OK = [onClick],
 * haut/bas et les bords de la rangée par [CastCardKeyHandler].
 */
@Composable
internal fun CinematicCastCard(
    cast: TmdbClient.TmdbCastMember,
    modifier: Modifier,
    onClick: (() -> Unit)?,
    upFocusRequester: FocusRequester?,
    downFocusRequester: FocusRequester?,
    onFocused: () -> Unit,
    onUpPressed: () -> Boolean,
    onDownPressed: () -> Boolean,
    isFirst: Boolean,
    isLast: Boolean,
) {
    // Drives the background and text colours below.
    var focused by remember { mutableStateOf(false) }
    // Rebuilt on every recomposition with the current callbacks and focus manager.
    val keyHandler = CastCardKeyHandler(onDownPressed, LocalFocusManager.current, downFocusRequester, onUpPressed, upFocusRequester, isFirst, isLast)
    // onFocusChanged and onPreviewKeyEvent come before focusable, so they follow this card's own
    // focus and get keys before clickable does.
    Column(
        modifier = modifier
            .width(140.dp)
            .onFocusChanged {
                focused = it.isFocused
                if (it.isFocused) onFocused()
            }
            .onPreviewKeyEvent { keyHandler(it) }
            .background(if (focused) Color.White else Color(0xFF243056), RoundedCornerShape(10.dp))
            .clickable(enabled = onClick != null) { onClick?.invoke() }
            .focusable()
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        // Kept to one line with an ellipsis because the card is fixed at 140 dp wide.
        Text(cast.name, color = if (focused) Color.Black else Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // A missing or blank role shows no second line.
        cast.character?.takeIf { it.isNotBlank() }?.let {
            Text(it, color = if (focused) Color.DarkGray else Color(0xFFB0B0B8), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
