/*
 * Renders one row of a lazy TV or radio favorites list as a FocusListItem. Each call casts the
 * item at the given index to StreamEntity, labels it with a one-based number, and asks
 * ParentalContentFilter whether the stream is protected for the profile. All rows share
 * selectedIndex: each row reads it to decide whether it is highlighted and writes its own index
 * into it when focused. A click sends the stream id to onPlayById.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

class TvRadioFavoritesItemContent(
    private val items: List<Any?>,
    private val selectedGroupName: String?,
    private val contentType: ContentType,
    private val prefs: SharedPreferences,
    private val profileId: String?,
    private val ignoredGroupIds: Set<Int>,
    private val onPlayById: (Int) -> Unit,
    private val selectedIndex: MutableState<Int>
) : (androidx.compose.foundation.lazy.LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemsScope: LazyItemScope, index: Int) {
        // Every entry must be a StreamEntity, so any other type, including null, throws
        // ClassCastException.
        val s = items[index] as StreamEntity

        val listIndex = index
        // The displayed number starts at one, so index 0 is shown as "1. name".
        val itemNumber = listIndex + 1
        val text = "$itemNumber. ${s.name}"
        val selected = listIndex == selectedIndex.value

        val supporting = if (selectedGroupName != null) {
            "Groupe : $selectedGroupName"
        } else {
            null
        }

        // Only LIVE and RADIO streams are checked, and every other content type counts as
        // unprotected.
        val parentallyProtected = when (contentType) {
            ContentType.LIVE -> ParentalContentFilter.isTvStreamProtected(
                prefs = prefs,
                profileId = profileId,
                streamId = s.id,
                groupId = s.categoryId,
                ignoredGroupIds = ignoredGroupIds
            )

            ContentType.RADIO -> ParentalContentFilter.isRadioProtected(
                prefs = prefs,
                profileId = profileId,
                streamId = s.id,
                groupId = s.categoryId,
                ignoredGroupIds = ignoredGroupIds
            )

            else -> false
        }

        // Focusing an item makes it the selected one
        val onFocused = remember(listIndex) {
            {
                selectedIndex.value = listIndex
            }
        }
        // Keying on the stream and the callback rebuilds the lambda when either changes, so a
        // reused row plays the id of its current stream.
        val onClick = remember(onPlayById, s) {
            {
                onPlayById(s.id)
            }
        }

        FocusListItem(
            text = text,
            selected = selected,
            supportingText = supporting,
            isParentallyProtected = parentallyProtected,
            onFocused = onFocused,
            onClick = onClick
        )
    }
}
