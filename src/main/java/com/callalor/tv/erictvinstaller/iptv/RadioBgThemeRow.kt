/*
 * Draws one background-theme section of a picker: a label over a horizontal strip of drawable
 * tiles. invoke takes an item scope and index, reads that theme and its drawable ids from items,
 * and renders one tile per id. All tiles share the row's preview state, preferences and callbacks.
 * Choosing a tile saves the choice, reports it and dismisses, in that order.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each element of items pairs a theme with the drawable ids shown under its label, and
 * initialChoice is the stored value used to mark a tile as selected.
 */
internal class RadioBgThemeRow(
    private val items: List<Pair<RadioBackgroundTheme, List<Int>>>,
    private val context: android.content.Context,
    private val initialChoice: String?,
    private val initialFocusResId: Int?,
    private val previewResIdDelegate: MutableState<Int?>,
    private val prefs: SharedPreferences,
    private val onChoiceChanged: (String) -> Unit,
    private val onDismiss: () -> Unit,
    private val initialTileFocus: FocusRequester,
) : @Composable (LazyItemScope, Int) -> Unit {

    @Composable
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val (theme, list) = items[index]
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = theme.label,
                color = Color.White,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Spacer(Modifier.height(5.dp))
            LazyRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(list) { drawResId ->
                    val resEntry = remember(drawResId) {
                        // Looking up an unknown id throws, and that failure becomes null. A null
                        // entry can never be selected or chosen. The result is remembered per id,
                        // so the lookup runs once.
                        runCatching { context.resources.getResourceEntryName(drawResId) }.getOrNull()
                    }
                    val isChoiceSelected = remember(initialChoice, resEntry) {
                        // For example, an entry named sunset with initialChoice "res:sunset" gives
                        // true.
                        resEntry != null && initialChoice == "res:$resEntry"
                    }
                    // Only tiles whose id equals initialFocusResId receive initialTileFocus. All
                    // others get null.
                    val tileFocusReq = if (initialFocusResId != null && drawResId == initialFocusResId) initialTileFocus else null

                    RadioBgPickerTile(
                        drawResId,
                        isChoiceSelected,
                        tileFocusReq,
                        {
                            // This callback only updates the shared preview id and saves nothing.
                            previewResIdDelegate.value = drawResId
                        },
                        {
                            // The choice is stored as "res:<drawable entry name>"
                            if (resEntry != null) {
                                val stored = "res:$resEntry"
                                // apply writes in the background, so onChoiceChanged runs without
                                // waiting for the disk write.
                                prefs.edit().putString("radio_bg_image_choice", stored).apply()
                                onChoiceChanged(stored)
                                // Dismiss runs after the new value is reported. A tile with a null
                                // entry does nothing here.
                                onDismiss()
                            }
                        },
                    )
                }
            }
        }
    }
}
