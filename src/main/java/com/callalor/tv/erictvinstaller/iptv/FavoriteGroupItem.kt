/*
 * Draws one row of a stream's favorite-group list inside a lazy list: a chevron and the group name
 * on the left, and an Ajouter/Retirer pill on the right. The constructor holds the shared states,
 * preferences, profile id, scope and callbacks that a row needs. invoke itself uses only the group
 * name, the checked state and the index, and hands everything else to setTvGroupMembership when
 * the pill is clicked. The row's tint and button label both follow whether the name is in
 * checkedGroups.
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import java.util.HashSet

/**
 * checkedGroups is a plain HashSet, so membership is read as it stands at each composition of a
 * row.
 */
internal class FavoriteGroupItem(
    private val items: List<String>,
    private val checkedGroups: HashSet<String>,
    private val streamGroups: MutableState<List<String>>,
    private val isSimpleFavorite: MutableState<Boolean>,
    private val coroutineScope: CoroutineScope,
    private val prefs: SharedPreferences,
    private val activeUserProfileId: String,
    private val stream: XtreamStream,
    private val toggleTvFavoriteGroupMembership: (String, Int) -> Boolean,
    private val groups: MutableState<List<String>>,
    private val onFavTvTickChanged: () -> Unit,
    private val rebuildLiveCategories: (String) -> Unit,
    private val refreshCurrentLiveSpecialCategoryIfNeeded: () -> Unit,
    private val scheduleProfileDataBackup: (Boolean) -> Unit,
    private val favoriteRequester: FocusRequester,
) {
    /**
     * index must lie within items; it picks the group name and, when it is 0, sets where Up focus
     * goes from the pill.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val groupName = items[index]
                        // Matching is exact and case-sensitive, since HashSet lookup uses equals.
                        val checked = groupName in checkedGroups
                        // The outer row fills the width at a fixed 30 dp height, with a faint
                        // rounded background and border; SpaceBetween pushes the pill to the right
                        // edge.
                        Row(
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .height(30.dp)
                                    .background(Color.White.copy(alpha = 0.035f), RoundedCornerShape(7.dp))
                                    .border(1.dp, Color.White.copy(alpha = 0.07f), RoundedCornerShape(7.dp))
                                    .padding(start = 7.dp, end = 4.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // weight(1f) gives the name area the width left over after the pill,
                            // so long names end in an ellipsis instead of pushing the button out.
                            Row(
                                modifier = Modifier.weight(1f),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // Checked rows get a fixed accent tint; unchecked ones take the
                                // PosterFocusStyle themed tint.
                                Icon(Icons.Rounded.ChevronRight, null,
                                    modifier = Modifier.size(15.dp),
                                    tint = if (checked) Color(0xFFFF4D6A) else PosterFocusStyle.themed(Color(0xFF8EA1C4)))
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    groupName,
                                    modifier = Modifier.weight(1f),
                                    color = Color.White,
                                    fontSize = 10.5.sp,
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                            // A click passes !checked, so a checked row asks for removal and an
                            // unchecked one for addition; the change and any refreshes happen in
                            // setTvGroupMembership.
                            TvPillButton(
                                if (checked) "Retirer" else "Ajouter",
                                modifier = Modifier.focusProperties {
                                    // Only the first row sends Up to favoriteRequester; other rows
                                    // leave Up to default focus search.
                                    up = if (index == 0) favoriteRequester else FocusRequester.Default
                                },
                                shape = RoundedCornerShape(7.dp),
                                height = 24.dp,
                                contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                                fontSizeSp = 10,
                            ) { setTvGroupMembership(coroutineScope, streamGroups, isSimpleFavorite, prefs, activeUserProfileId, scheduleProfileDataBackup, stream, toggleTvFavoriteGroupMembership, groups, onFavTvTickChanged, rebuildLiveCategories, refreshCurrentLiveSpecialCategoryIfNeeded, groupName, !checked) }
                        }
    }
}
