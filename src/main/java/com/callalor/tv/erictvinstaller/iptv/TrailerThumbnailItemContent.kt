/*
 * Draws one item of a lazy trailer row: a focusable 16:9 YouTube thumbnail with a gradient
 * overlay, and a title of up to two lines under it. The focus flag, image request and local focus
 * requester are remembered per trailer key. The first item can use a requester passed in from
 * outside, so callers can move focus into the row. A launched effect passes restoreFocusKey and
 * the nonce to restoreTrailerFocus. Key events go first to trailerRowKeyHandlerLegacy along with
 * first/last flags and up/down callbacks, and a click passes the key to onOpenTrailer.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import coil.request.ImageRequest
import coil.size.Scale

/**
 * Called as the lazy item content with the item scope and an index. The key comes from items, but
 * the last position is measured against visibleKeys.
 */
internal class TrailerThumbnailItemContent(
    private val items: List<String>,
    private val firstItemFocusRequester: FocusRequester?,
    private val restoreFocusKey: String?,
    private val restoreFocusNonce: Int,
    private val visibleKeys: List<String>,
    private val thumbnailContext: Context,
    private val onUpPressed: () -> Unit,
    private val upFocusRequester: FocusRequester,
    private val onDownPressed: () -> Unit,
    private val downFocusRequester: FocusRequester,
    private val onOpenTrailer: (String) -> Unit,
    private val trailerTitles: Map<String, String>,
    private val title: String
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val key = items[index]
        // Keyed on the trailer key, so a slot that is reused for another trailer starts unfocused.
        var trailerFocused by remember(key) { mutableStateOf(false) }
        val trailerBorder = if (trailerFocused) PosterFocusStyle.current.focusedBorder else Color.White.copy(alpha = 0.18f)

        // Built again only when the key changes. The box is 174dp wide at 16:9, about 98dp tall,
        // and the request asks for 348x196 pixels, twice that size.
        val thumbnailRequest = remember(key) {
            ImageRequest.Builder(thumbnailContext)
                .data(youtubeTrailerThumbnailUrl(key))
                .size(348, 196)
                .scale(Scale.FILL)
                .build()
        }
        val localFocusRequester = remember(key) { FocusRequester() }
        // Index 0 uses firstItemFocusRequester when one is given and the local one otherwise;
        // every other index always uses its local requester.
        val itemFocusRequester = if (index == 0) firstItemFocusRequester ?: localFocusRequester else localFocusRequester

        // Runs again when the key, the restore key or the nonce changes. Raising the nonce starts
        // a new restore even when the restore key stays the same.
        LaunchedEffect(key, restoreFocusKey, restoreFocusNonce) {
            restoreTrailerFocus(
                restoreFocusNonce = restoreFocusNonce,
                restoreFocusKey = restoreFocusKey,
                currentKey = key,
                requester = itemFocusRequester
            )
        }

        val isFirst = index == 0
        val isLast = index == visibleKeys.lastIndex
        Column(
            modifier = Modifier.width(174.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Box(
                modifier = Modifier
                    .focusRequester(itemFocusRequester)
                    .fillMaxWidth()
                    .aspectRatio(16f / 9f)
                    .onFocusChanged { trailerFocused = it.isFocused || it.hasFocus }
                    .onPreviewKeyEvent { event ->
                        trailerRowKeyHandlerLegacy(
                            event = event,
                            isFirstItem = isFirst,
                            isLastItem = isLast,
                            onUpPressed = onUpPressed,
                            upFocusRequester = upFocusRequester,
                            onDownPressed = onDownPressed,
                            downFocusRequester = downFocusRequester
                        )
                    }
                    .clickable { onOpenTrailer(key) }
                    .background(PosterFocusStyle.themed(Color(0xCC0E121A)), TRAILER_THUMB_SHAPE)
                    .border(
                        width = if (trailerFocused) PosterFocusStyle.current.borderWidth else 1.dp,
                        color = trailerBorder,
                        shape = TRAILER_THUMB_SHAPE
                    )
                    .clip(TRAILER_THUMB_SHAPE),
                contentAlignment = Alignment.TopStart
            ) {
                AsyncImage(
                    model = thumbnailRequest,
                    contentDescription = "$title bande annonce ${index + 1}",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
                // Declared after the image, so the gradient is drawn on top of the thumbnail.
                Box(modifier = Modifier.fillMaxSize().background(TRAILER_THUMB_GRADIENT))
            }

            // Falls back to the generic label when the map has no title for the key or the title
            // is blank.
            val trailerTitle = trailerTitles[key]?.takeIf { it.isNotBlank() } ?: "Bande-annonce"
            Text(
                text = trailerTitle,
                modifier = Modifier.padding(horizontal = 4.dp),
                color = Color.White.copy(alpha = if (trailerFocused) 0.96f else 0.82f),
                fontSize = 11.sp,
                fontWeight = if (trailerFocused) FontWeight.SemiBold else FontWeight.Medium,
                lineHeight = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}
