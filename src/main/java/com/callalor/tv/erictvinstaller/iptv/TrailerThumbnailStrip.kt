package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/** An item of the trailer strip: the trailer's YouTube key (TrailerThumbnailItemContent draws the keys). */
internal typealias TrailerThumbnailItem = String

internal val TRAILER_THUMB_SHAPE = RoundedCornerShape(10.dp)
internal val TRAILER_THUMB_GRADIENT = Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.55f)))

/** The YouTube still of a trailer, by its key. */
internal fun youtubeTrailerThumbnailUrl(key: String): String = "https://img.youtube.com/vi/$key/hqdefault.jpg"

/** Refocuses the thumbnail of [restoreFocusKey] when a positive nonce asks for it (as [restoreDirectTrailerFocus]). */
internal suspend fun restoreTrailerFocus(restoreFocusNonce: Int, restoreFocusKey: String?, currentKey: String, requester: FocusRequester) {
    if (restoreFocusNonce <= 0 || restoreFocusKey != currentKey) return
    delay(80L)
    runCatching { requester.requestFocus() }
}

/**
 * Keys of a thumbnail: Up/Down call their handler, then focus their requester (consumed only when it takes
 * focus); Left on the first and Right on the last are consumed so focus stays in the strip.
 */
internal fun trailerRowKeyHandlerLegacy(
    event: KeyEvent,
    isFirstItem: Boolean,
    isLastItem: Boolean,
    onUpPressed: () -> Unit,
    upFocusRequester: FocusRequester,
    onDownPressed: () -> Unit,
    downFocusRequester: FocusRequester
): Boolean {
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionUp -> { onUpPressed(); runCatching { upFocusRequester.requestFocus() }.isSuccess }
        Key.DirectionDown -> { onDownPressed(); runCatching { downFocusRequester.requestFocus() }.isSuccess }
        Key.DirectionLeft -> isFirstItem
        Key.DirectionRight -> isLastItem
        else -> false
    }
}
