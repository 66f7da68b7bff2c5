/*
 * Lays out the inner body of a dialog inside a caller's Column: an optional gradient accent strip,
 * then a padded column that can scroll, holding a one-line header row and the caller's content.
 * premiumAccent and softPremiumFrame together choose the strip's width and thickness, the body's
 * background gradient and its padding. When dismissOnBackPress is set, Back and Escape presses
 * that pass through the column become one onDismiss call, and the same onDismiss also backs the
 * close button.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp

/**
 * Must be called from within a Column, because it uses ColumnScope.align for the strip and emits
 * its pieces as that Column's children. The gap between header and content comes only from
 * contentTopSpacing.
 */
@Composable
internal fun ColumnScope.NetflixDialogContent(
    title: String,
    titleFontSize: TextUnit,
    titleFontWeight: FontWeight ,
    headerAction: (@Composable () -> Unit)?,
    headerVerticalAlignment: Alignment.Vertical ,
    contentTopSpacing: Dp ,
    showCloseButton: Boolean,
    closeButtonModifier: Modifier,
    premiumAccent: Boolean,
    softPremiumFrame: Boolean ,
    scrollContent: Boolean,
    scrollState: ScrollState?,
    dismissOnBackPress: Boolean,
    onDismiss: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Accent line drawn above the dialog body
    if (premiumAccent) {
        // The soft frame adds 7dp of space above the strip. It also makes the strip narrower (88%
        // of the width instead of full) and thinner (2dp instead of 3dp).
        if (softPremiumFrame) {
            Spacer(modifier = Modifier.height(7.dp))
        }
        Box(
            modifier = Modifier
                .fillMaxWidth(if (softPremiumFrame) 0.88f else 1f)
                .align(Alignment.CenterHorizontally)
                .height(if (softPremiumFrame) 2.dp else 3.dp)
                .background(
                    brush = Brush.horizontalGradient(
                        colors = listOf(
                            Color.Transparent,
                            PosterFocusStyle.current.accent.copy(alpha = 0.72156864f),
                            Color.White.copy(alpha = if (softPremiumFrame) 0.72f else 0.92f),
                            Color(0x9632D77B),
                            Color.Transparent
                        )
                    ),
                    shape = RoundedCornerShape(999.dp)
                )
        )
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .then(
                if (scrollContent) {
                    // A ScrollState passed in by the caller lets them read or drive the scroll
                    // position; otherwise one is remembered here. Scrolling comes before
                    // background and padding in the chain, so both move with the content.
                    Modifier.verticalScroll(scrollState ?: rememberScrollState())
                } else {
                    Modifier
                }
            )
            .background(
                brush = if (premiumAccent) {
                    if (softPremiumFrame) {
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.070f),
                                PosterFocusStyle.current.accent.copy(alpha = 0.026f),
                                Color.Transparent
                            )
                        )
                    } else {
                        Brush.verticalGradient(
                            colors = listOf(
                                Color.White.copy(alpha = 0.055f),
                                Color.Transparent
                            )
                        )
                    }
                } else {
                    // With no accent, the brush is transparent at both ends, so nothing visible is
                    // painted behind the body.
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Transparent)
                    )
                }
            )
            .padding(
                start = if (premiumAccent) 16.dp else 14.dp,
                top = if (premiumAccent) 13.dp else 14.dp,
                end = if (premiumAccent) 16.dp else 14.dp,
                bottom = if (premiumAccent) 20.dp else 17.dp
            )
            .onPreviewKeyEvent { event ->
                if (dismissOnBackPress && (event.key == Key.Back || event.key == Key.Escape)) {
                    // Both key down and key up are consumed, so neither reaches outer handlers.
                    // Dismissal happens only on key up, so one press calls onDismiss once. Events
                    // reach this handler only while focus is inside this column.
                    if (event.type == KeyEventType.KeyUp) {
                        onDismiss()
                    }
                    true
                } else {
                    // Other keys, and any key when dismissOnBackPress is false, pass on unhandled.
                    false
                }
            },
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = headerVerticalAlignment
        ) {
            // weight(1f) gives the title whatever width is left after the optional action and
            // close button. A long title therefore ellipsizes on one line instead of pushing them
            // out of the row.
            Text(
                text = title,
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = titleFontSize,
                fontWeight = titleFontWeight,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false
            )
            // Each spacer is emitted only together with its element, so a header with no action or
            // close button has no trailing gap.
            if (headerAction != null) {
                Spacer(modifier = Modifier.width(8.dp))
                headerAction()
            }
            if (showCloseButton) {
                Spacer(modifier = Modifier.width(6.dp))
                // The close button calls the same onDismiss as the Back and Escape handler.
                NetflixCloseButton(onClick = onDismiss, modifier = closeButtonModifier)
            }
        }
        Spacer(modifier = Modifier.height(contentTopSpacing))
        content()
    }
}
