/*
 * Provides the player's dialog frame and two focusable buttons that show D-pad focus.
 * NetflixDialog wraps a Compose Dialog and hands the title, the close-button choice, the dismiss
 * callback and the caller's content to NetflixDialogContent with fixed header styling. Both
 * buttons keep their own focused flag, set from onFocusChanged, and repaint their background and
 * text from it on each recomposition.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * Fenêtre de dialogue du lecteur : cadre sombre arrondi autour de [NetflixDialogContent]. Sans
 * [dismissOnBackPress], Retour ne la ferme pas (mise à jour obligatoire).
 */
@Composable
internal fun NetflixDialog(
    title: String,
    onDismiss: () -> Unit,
    dismissOnBackPress: Boolean = true,
    showCloseButton: Boolean = dismissOnBackPress,
    content: @Composable ColumnScope.() -> Unit
) {
    // The guard repeats dismissOnBackPress, so when it is false no dismiss request reaches
    // onDismiss; dismissOnClickOutside is false as well, so a tap outside the frame never closes
    // the dialog.
    Dialog(
        onDismissRequest = { if (dismissOnBackPress) onDismiss() },
        properties = DialogProperties(dismissOnBackPress = dismissOnBackPress, dismissOnClickOutside = false)
    ) {
        // The Column is the visible frame: at most 560 dp wide, with a dark fill clipped to 16 dp
        // corners, so the content never spreads across the whole TV screen.
        Column(modifier = Modifier.widthIn(max = 560.dp).background(Color(0xFF16161D), RoundedCornerShape(16.dp))) {
            // showCloseButton defaults to dismissOnBackPress, so a dialog that Back cannot close
            // also hides its close button unless the caller asks for one; dismissOnBackPress and
            // onDismiss are passed down as they are.
            NetflixDialogContent(
                title = title,
                titleFontSize = 20.sp,
                titleFontWeight = FontWeight.Bold,
                headerAction = null,
                headerVerticalAlignment = Alignment.CenterVertically,
                contentTopSpacing = 12.dp,
                showCloseButton = showCloseButton,
                closeButtonModifier = Modifier,
                premiumAccent = true,
                softPremiumFrame = true,
                scrollContent = true,
                scrollState = null,
                dismissOnBackPress = dismissOnBackPress,
                onDismiss = onDismiss,
                content = content
            )
        }
    }
}

/** Bouton « ✕ » d'en-tête des dialogues ; fond clair au focus. */
@Composable
internal fun NetflixCloseButton(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // Held in remember so it survives recomposition; only onFocusChanged writes it.
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged comes before focusable in the chain, so it observes that focus target. The
    // circle turns almost opaque white with a black cross when focused, and stays faint white with
    // a white cross otherwise.
    Box(
        modifier = modifier
            .size(32.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color.White.copy(alpha = 0.85f) else Color.White.copy(alpha = 0.12f), CircleShape)
            .clickable(onClick = onClick)
            .focusable(),
        contentAlignment = Alignment.Center
    ) { Text("✕", color = if (focused) Color.Black else Color.White, fontSize = 14.sp) }
}

/** Bouton d'action d'un dialogue (pleine largeur, bleu au focus). */
@Composable
internal fun NetflixDialogButton(label: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Same focus tracking as the close button, with a separate flag for each button.
    var focused by remember { mutableStateOf(false) }
    // padding comes after background, so the blue or faint fill covers the 16 by 10 dp inner
    // margin around the label as well.
    Box(
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (focused) Color(0xFF3D7BFF) else Color.White.copy(alpha = 0.10f), RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .focusable()
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) { Text(label, color = Color.White, fontSize = 15.sp) }
}
