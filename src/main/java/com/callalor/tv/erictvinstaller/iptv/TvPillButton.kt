/*
 * Draws a small focusable, clickable text pill whose background turns blue while it has focus. Its
 * height, padding, shape and font size can be set by the caller, and the text stays on one line.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Petit bouton « pilule » des lignes de groupes (Ajouter / Retirer) : bleu au focus, OK le déclenche. */
@Composable
internal fun TvPillButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(7.dp),
    height: Dp = 24.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp),
    fontSizeSp: Int = 10,
    onClick: () -> Unit,
) {
    // Focus is tracked inside the button only, to choose the background colour; callers do not see
    // it.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters: the focus listener comes before background so the colour follows
    // focus, and padding comes after background so the fill also covers the content padding.
    Box(
        modifier = modifier
            .height(height)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color.White.copy(alpha = 0.12f), shape)
            .clickable(onClick = onClick)
            .padding(contentPadding),
        contentAlignment = Alignment.Center,
    ) {
        // fontSizeSp is an Int converted to sp, so the default of 10 gives 10.sp.
        Text(text, color = Color.White, fontSize = fontSizeSp.sp, maxLines = 1)
    }
}
