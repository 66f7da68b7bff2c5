/*
 * Draws one hidden movie or series as a dialog row that passes it to onRestoreOne on click. Only
 * the row at selectedIndex carries rowFocusRequester, and focusing a row makes it selected, which
 * lets the focus restore code land on it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Visibility
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged

@Composable
private fun LazyItemScope.HiddenMediaRestoreItem(
    index: Int,
    items: List<HiddenMediaItem>,
    isSeries: Boolean,
    rowFocusRequester: FocusRequester,
    selectedIndex: androidx.compose.runtime.MutableIntState,
    onRestoreOne: (HiddenMediaItem) -> Unit,
) {
    val item = items[index]
    DialogActionItem(
        icon = Icons.Rounded.Visibility,
        title = item.title + item.year?.takeIf { it.isNotBlank() }?.let { " (${it})" }.orEmpty(),
        description = if (!item.found) {
            "Absent du catalogue actuel (reaffichable quand meme)"
        } else if (isSeries) {
            "Reafficher cette serie"
        } else {
            "Reafficher ce film"
        },
        modifier = Modifier
            .then(if (index == selectedIndex.intValue) Modifier.focusRequester(rowFocusRequester) else Modifier)
            .onFocusChanged {
                if (it.isFocused) {
                    selectedIndex.intValue = index
                }
            },
        onClick = remember(item, onRestoreOne) { { onRestoreOne(item) } },
    )
}
