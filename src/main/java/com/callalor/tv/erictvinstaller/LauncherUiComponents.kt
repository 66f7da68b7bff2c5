/*
 * Provides Compose controls for a remote-driven launcher screen: a pill-shaped text button, a
 * round arrow button and a dimmed hint line. Each button keeps its own focus flag in remembered
 * state, updated by onFocusChanged, and derives an animated scale, fill and outline colour from
 * it. Moving focus with the remote therefore enlarges and outlines the focused control. Both
 * buttons share the private palette below.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Shared palette holds the resting fill, the focused fill and the resting outline; both buttons
 * use plain white for the focused outline.
 */
private val launcherPillBg = Color(0xFF151A26)
private val launcherPillBgFocused = Color(0xFF1A2030)
private val launcherPillBorder = Color(0xFF2A3648)

/**
 * The default 999.dp radius is clamped by the shape to half the height, so a 46.dp-tall button
 * gets fully round 23.dp ends.
 */
@Composable
fun LauncherPillButton(
    text: String,
    modifier: Modifier = Modifier,
    shape: RoundedCornerShape = RoundedCornerShape(999.dp),
    minHeight: Dp = 46.dp,
    contentPadding: PaddingValues = PaddingValues(horizontal = 18.dp, vertical = 10.dp),
    textSizeSp: Int = 14,
    onClick: () -> Unit
) {
    // Remembered per call site, so each button tracks focus on its own and starts unfocused
    // whenever it enters composition.
    var focused by remember { mutableStateOf(false) }
    // graphicsLayer scaling changes only drawing, not layout, so a 46.dp button shows at about
    // 47.4.dp when focused without pushing its neighbours.
    val scale by animateFloatAsState(targetValue = if (focused) 1.03f else 1f, label = "pillScale")
    val bg by animateColorAsState(targetValue = if (focused) launcherPillBgFocused else launcherPillBg, label = "pillBg")
    val border by animateColorAsState(targetValue = if (focused) Color.White else launcherPillBorder, label = "pillBorder")
    // The outline width is not animated: it jumps from 1.dp to 3.dp while the colours fade.
    val borderWidth = if (focused) 3.dp else 1.dp

    // Padding comes last in the chain, so the fill, outline and click area all include it, and the
    // text sits inside it.
    Box(
        modifier = modifier
            .defaultMinSize(minHeight = minHeight)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged { focused = it.isFocused }
            .border(borderWidth, border, shape)
            .background(bg, shape)
            .clickable(onClick = onClick)
            .focusable()
            .padding(contentPadding),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = text,
            color = Color.White,
            fontSize = textSizeSp.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
fun LauncherRetourBlock(
    modifier: Modifier = Modifier,
    phrase: String = "Retour (Back) : revenir a la page d'accueil",
    onClick: () -> Unit = {}
) {
    // Shows the phrase in white at 78% opacity, using the theme's small body style.
    Text(
        text = phrase,
        modifier = modifier,
        color = Color.White.copy(alpha = 0.78f),
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Round counterpart of the pill button, drawn as a fixed 44.dp circle with no inner padding; it
 * grows a little more, to 1.06, or about 46.6.dp, when focused.
 */
@Composable
fun GuideNavArrowButton(
    label: String,
    modifier: Modifier = Modifier,
    onClick: () -> Unit
) {
    var focused by remember { mutableStateOf(false) }
    val scale by animateFloatAsState(targetValue = if (focused) 1.06f else 1f, label = "arrowScale")
    // The resting fill is 85% opaque so the backdrop shows faintly through it, while the focused
    // fill is fully opaque.
    val bg by animateColorAsState(targetValue = if (focused) launcherPillBgFocused else launcherPillBg.copy(alpha = 0.85f), label = "arrowBg")
    val border by animateColorAsState(targetValue = if (focused) Color.White else launcherPillBorder, label = "arrowBorder")
    val borderWidth = if (focused) 3.dp else 1.dp

    Box(
        modifier = modifier
            .size(44.dp)
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
            }
            .onFocusChanged { focused = it.isFocused }
            .border(borderWidth, border, CircleShape)
            .background(bg, CircleShape)
            .clickable(onClick = onClick)
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // Centred by the Box's contentAlignment rather than by textAlign, since the fixed circle
        // bounds it.
        Text(
            text = label,
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.Black
        )
    }
}
