/*
 * Key handler for the element above the category list. It swallows Right, and Up when title is
 * "TV". On a Down press it scrolls the list to the top and focuses the first category. Left or
 * Back fire onSidebarExitLeft on release, and unlisted keys propagate.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private class CategoryKeyHandler(
    private val title: String,
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val onSidebarExitLeft: (() -> Unit)?,
    private val categories: List<XtreamCategory>,
    private val catListState: androidx.compose.foundation.lazy.LazyListState,
    private val firstCategoryFocusRequester: androidx.compose.ui.focus.FocusRequester
) : Function1<KeyEvent, Boolean> {
    operator override fun invoke(keyEvent: KeyEvent): Boolean {
        // Returning true with no action blocks these directions for both press and release.
        if ((keyEvent.key == Key.DirectionUp && title == "TV") || keyEvent.key == Key.DirectionRight) return true
        if (keyEvent.key == Key.DirectionDown) {
            // Only the press launches the jump, so one Down stroke runs it once.
            if (keyEvent.type == KeyEventType.KeyDown) {
                scope.launch {
                    // With no categories the scroll and pause are skipped, yet focus is still
                    // requested.
                    if (categories.isNotEmpty()) {
                        runCatching { catListState.scrollToItem(0) }
                        delay(35)
                    }
                    runCatching { firstCategoryFocusRequester.requestFocus() }
                }
            }
            return true
        }
        // LEFT/BACK calls onSidebarExitLeft and consumes the key.
        val isLeft = keyEvent.key == Key.DirectionLeft || keyEvent.key == Key.Back
        if (!isLeft) return false
        val cb = onSidebarExitLeft ?: return false

        // Consume KeyDown and trigger on KeyUp
        if (keyEvent.type == KeyEventType.KeyUp) {
            cb.invoke()
        }
        return true // consumed
    }
}
