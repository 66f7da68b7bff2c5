/*
 * Shows a full-screen, focusable page of the TiviMate guide: the title, a page counter, and one
 * guide image between optional previous and next arrows. Key events go to a
 * TivimateGuideKeyHandler built from urls, onDismiss and index. The caller owns index, and both
 * the key handler and the arrow buttons receive it, while the counter, the image description and
 * the arrow visibility read it. The image area shows a spinner until the caller passes a non-null
 * bitmap.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
internal fun TivimateGuideDialogContent(
    dialogRequester: FocusRequester,
    urls: List<String>,
    onDismiss: () -> Unit,
    index: MutableIntState,
    bitmap: ImageBitmap?,
) {
    // Keyed on urls and onDismiss, so a new list or callback builds a new handler; otherwise the
    // same handler persists across recompositions.
    val keyListener = remember(urls, onDismiss) { TivimateGuideKeyHandler(urls, onDismiss, index) }
    // focusRequester comes before focusable so that dialogRequester targets this box, letting the
    // caller give it focus. onPreviewKeyEvent sees keys before any focused child does, so the
    // handler can consume keys first.
    Box(
        Modifier
            .fillMaxSize()
            .focusRequester(dialogRequester)
            .focusable()
            .background(
                Brush.verticalGradient(
                    colors = listOf(
                        MaterialTheme.colorScheme.background,
                        Color(0xFF0E1118),
                    ),
                ),
            )
            .onPreviewKeyEvent(keyListener),
    ) {
        Box(Modifier.align(Alignment.TopStart).padding(24.dp)) {
            // The back block dismisses through the same onDismiss that the key handler received.
            LauncherRetourBlock { onDismiss() }
        }
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 28.dp, top = 22.dp, end = 28.dp, bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Box(Modifier.fillMaxWidth()) {
                Text(
                    "Mode d'emploi TiviMate",
                    style = MaterialTheme.typography.titleMedium,
                    color = Color.White,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.Center),
                )
                // The counter is 1-based: with three urls and index 0 it reads "1/3".
                Text(
                    "${index.intValue + 1}/${urls.size}",
                    style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.secondary,
                    modifier = Modifier.align(Alignment.CenterEnd),
                )
            }

            // weight(1f) gives the image panel all the height left under the header row.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color(0xFF121622))
                    .border(1.dp, Color(0xFF2A3648), RoundedCornerShape(20.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // While bitmap is null, only the spinner is drawn, so no arrow buttons exist; keys
                // still reach the handler.
                if (bitmap == null) {
                    CircularProgressIndicator()
                } else {
                    Box(Modifier.fillMaxSize()) {
                        // ContentScale.Fit keeps the aspect ratio and shows the whole image inside
                        // the padded panel.
                        Image(
                            bitmap = bitmap,
                            contentDescription = "Mode d'emploi TiviMate ${index.intValue + 1}",
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(10.dp),
                            contentScale = ContentScale.Fit,
                        )
                        // The previous arrow is hidden on the first page, so its click never takes
                        // index below 0.
                        if (index.intValue > 0) {
                            GuideNavArrowButton(
                                "◀",
                                Modifier.align(Alignment.CenterStart).padding(start = 10.dp),
                            ) {
                                index.intValue = index.intValue - 1
                            }
                        }
                        // The next arrow is hidden on the last page: with three urls, lastIndex is
                        // 2, so at index 2 it disappears and clicks stop at the final page.
                        if (index.intValue < urls.lastIndex) {
                            GuideNavArrowButton(
                                "▶",
                                Modifier.align(Alignment.CenterEnd).padding(end = 10.dp),
                            ) {
                                index.intValue = index.intValue + 1
                            }
                        }
                    }
                }
            }
        }
    }
}
