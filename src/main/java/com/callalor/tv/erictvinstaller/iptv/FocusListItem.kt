/*
 * Draws one clickable full-width row with a title, an optional second line in fainter text and an
 * optional lock mark. It tracks its own focus to pick the background: the focus colour first, then
 * the selected colour, else transparent. onFocused runs only when the row gains focus, not on
 * every focus event.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ligne de liste focalisable (catégories de la barre latérale, profils, abonnements) : fond bleu au
 * focus, plus sombre quand elle est choisie ; un cadenas pour une entrée protégée.
 */
@Composable
internal fun FocusListItem(
    text: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    supportingText: String? = null,
    subtitle: String? = null,
    isParentallyProtected: Boolean = false,
    onFocused: () -> Unit = {},
    onClick: () -> Unit,
) {
    // Also chooses the background colour below.
    var focused by remember { mutableStateOf(false) }
    // The previous value is checked before it is updated, so onFocused runs once per gain even if
    // focused events repeat.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .onFocusChanged { if (it.isFocused && !focused) onFocused(); focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else if (selected) Color(0xFF243056) else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Takes all the spare width, which pushes the lock to the right edge.
        Column(modifier = Modifier.weight(1f)) {
            Text(text, color = Color.White, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            (supportingText ?: subtitle)?.takeIf { it.isNotBlank() }?.let {
                // supportingText wins over subtitle; a blank supportingText hides this line even
                // when subtitle has text.
                Text(it, color = Color.White.copy(alpha = 0.65f), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // Shown after the text column, for protected entries only.
        if (isParentallyProtected) Text("🔒", fontSize = 12.sp)
    }
}
