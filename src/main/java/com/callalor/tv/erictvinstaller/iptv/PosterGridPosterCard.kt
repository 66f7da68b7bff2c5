/*
 * Draws one poster tile of the grid and turns focus and remote keys into the caller's callbacks. A
 * local focus flag drives the border and title colour, and each focus gain reports the entry
 * through onFocused. Keys pass first through PosterCardKeyHandler, which works on three
 * press-state holders remembered here, while clickable also routes clicks to onClick.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import kotlinx.coroutines.Job

/**
 * Affiche d'un film ou d'une série dans la grille (forme appelée par [PosterGridItemContent]) :
 * image, titre, bordure d'accent au focus ; OK = [onClick], OK maintenu = [onLongClick]
 * ([PosterCardKeyHandler]).
 */
@Composable
internal fun PosterCard(
    entry: PosterEntry,
    modifier: Modifier,
    cardWidth: Dp,
    cardHeight: Dp,
    priority: Boolean,
    onFocused: (PosterEntry) -> Unit,
    onClick: (PosterEntry) -> Unit,
    onLongClick: ((PosterEntry) -> Unit)?,
) {
    // Written only by onFocusChanged and read by the border and title, so each focus change
    // recomposes the card.
    var focused by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // These holders are remembered, so a press that has started keeps its state across
    // recompositions even though the handler object is rebuilt.
    val okDownAt = remember { mutableStateOf<Long?>(null) }
    val longPressTriggered = remember { mutableStateOf(false) }
    val longPressJob = remember { mutableStateOf<Job?>(null) }
    // A new handler is built on every composition, so it always holds the current entry and
    // callbacks; the press state it reads and writes lives in the holders above.
    val keyHandler = PosterCardKeyHandler(null, null, null, null, null, null, onLongClick, scope, onClick, entry, okDownAt, longPressTriggered, longPressJob)
    val shape = RoundedCornerShape(8.dp)
    // onPreviewKeyEvent runs in the preview pass, so the handler sees each key before clickable
    // does, and a key it consumes never reaches clickable's own OK handling.
    Column(
        modifier = modifier
            .width(cardWidth)
            .onFocusChanged {
                focused = it.isFocused
                // Only focus gains are reported; losing focus only clears the flag.
                if (it.isFocused) onFocused(entry)
            }
            .onPreviewKeyEvent { keyHandler(it) }
            .clickable { onClick(entry) }
            .focusable()
    ) {
        // The image area is fixed at cardWidth by cardHeight, clipped before the background so the
        // dark fill and border follow the rounded corners.
        Box(
            modifier = Modifier
                .size(width = cardWidth, height = cardHeight)
                .clip(shape)
                .background(Color(0xFF1C1C24))
                .border(if (focused) 3.dp else 0.dp, if (focused) PosterFocusStyle.current.accent else Color.Transparent, shape)
        ) {
            // Crop fills the whole box and cuts whatever overflows; the dark fill shows wherever
            // no image has been drawn.
            AsyncImage(model = entry.posterUrl, contentDescription = entry.title, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
        }
        // The title is held to one line and ellipsized within the column's cardWidth.
        Text(entry.title, color = if (focused) Color.White else Color(0xFFB0B0B8), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
