/*
 * Renders one row of a lazy list for a radio favourite group name, marked as checked when the name
 * is in checkedGroups, with a button that asks to flip the current stream's membership in that
 * group. Every constructor value is kept only to be forwarded to setRadioGroupMembership when the
 * button is clicked. The row reads no preferences itself, so its checked look follows
 * checkedGroups as passed in.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.HashSet
import kotlinx.coroutines.CoroutineScope

/**
 * Rend une ligne de groupe de radio
 */
internal class RadioGroupItemContent(
    private val items: List<String>,
    private val checkedGroups: HashSet<String>,
    private val streamGroups: MutableState<List<String>>,
    private val isSimpleFavorite: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val stream: XtreamStream,
    private val toggleRadioFavoriteGroupMembership: (String, Int) -> Boolean,
    private val groups: MutableState<List<String>>,
    private val onFavRadioTickIncrement: () -> Unit,
    private val categories: List<XtreamCategory>,
    private val selectedCatIndex: Int,
    private val applyCategoryOrder: (ContentType, List<XtreamCategory>) -> List<XtreamCategory>,
    private val buildRadioSpecialCategories: (String, Boolean) -> List<XtreamCategory>,
    private val radioFavoriteGroupsExpanded: Boolean,
    private val onCategoriesChange: (List<XtreamCategory>) -> Unit,
    private val onSelectedCatIndexChange: (Int) -> Unit,
    private val refreshCurrentRadioSpecialCategoryIfNeeded: suspend () -> Unit,
    private val showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?,
    private val scheduleProfileDataBackup: (Boolean) -> Unit
) {
    /**
     * As an operator extension on LazyItemScope, an instance can be called with an index from a
     * lazy list's item content, and it emits one row per call.
     */
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // The index must lie within items, or the lookup throws.
        val group = items[index]
        // checkedGroups is a plain HashSet and not Compose state, so changing it alone does not
        // recompose this row.
        val checked = checkedGroups.contains(group)
        // One shape is shared by the background and the border so their rounded corners line up.
        val shape = RoundedCornerShape(7.dp)
        // The outer row has a fixed height of 30 dp, and SpaceBetween pushes the button to the
        // right edge.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(Color.White.copy(alpha = 0.035f), shape)
                .border(1.dp, Color.White.copy(alpha = 0.07f), shape)
                .padding(start = 7.dp, end = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the icon and label whatever width the button leaves, so the button
            // keeps its own size.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The chevron is red when the group is checked, and otherwise uses a blue-grey
                // colour passed through PosterFocusStyle.themed.
                Icon(
                    imageVector = Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = if (checked) Color(0xFFFF4D6A) else PosterFocusStyle.themed(Color(0xFF8EA1C4))
                )
                // This fixed gap separates the icon from the group name.
                Spacer(Modifier.width(8.dp))
                // With one line, no soft wrap and an ellipsis, a long group name is cut off
                // instead of growing the 30 dp row.
                Text(group, modifier = Modifier.weight(1f), color = Color.White, fontSize = 10.5.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, softWrap = false)
            }
            // A checked row shows "Retirer" and sends false, and an unchecked row shows "Ajouter"
            // and sends true, because the wanted state is always !checked. The arguments are
            // passed by position, so their order must match the parameter list of
            // setRadioGroupMembership.
            TvPillButton(
                text = if (checked) "Retirer" else "Ajouter",
                shape = RoundedCornerShape(7.dp),
                height = 24.dp,
                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                fontSizeSp = 10,
                onClick = {
                    coroutineScope.setRadioGroupMembership(streamGroups, isSimpleFavorite, prefs, activeUserProfileId, scheduleProfileDataBackup, stream, toggleRadioFavoriteGroupMembership, groups, onFavRadioTickIncrement, categories, selectedCatIndex, applyCategoryOrder, buildRadioSpecialCategories, radioFavoriteGroupsExpanded, onCategoriesChange, onSelectedCatIndexChange, refreshCurrentRadioSpecialCategoryIfNeeded, showXtreamFromCache, group, !checked)
                }
            )
        }
    }
}
