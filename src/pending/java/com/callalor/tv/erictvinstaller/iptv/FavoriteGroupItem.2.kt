/*
 * Draws one row of a lazy list of groups, with a chevron and the group name on the left and a pill
 * button on the right. The list calls invoke once per index, and each call reads the group list
 * and state given to the constructor. The row shows as selected only when checkedGroups holds the
 * group. The button passes that selected value, the group, the callback and both mutable states to
 * FavoriteGroupToggle. Its focus properties are built from the row index and favoriteRequester.
 */
package com.callalor.tv.erictvinstaller.iptv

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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class FavoriteGroupItem(
    private val items: List<String>,
    private val checkedGroups: Set<String>,
    private val localSelectedGroups: MutableState<Set<String>>,
    private val simpleFavoriteUi: MutableState<Boolean>,
    private val onSelectGroup: (String) -> Unit,
    private val favoriteRequester: FocusRequester,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size, or this lookup throws.
        val group = items[index]
        // This one value sets the icon tint, the button label ("Retirer" when selected, "Ajouter"
        // when not) and the value given to the toggle.
        val selected = checkedGroups.contains(group)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(30.dp)
                .background(Color.White.copy(alpha = 0.035f), RoundedCornerShape(7.dp))
                .border(1.dp, Color.White.copy(alpha = 0.070f), RoundedCornerShape(7.dp))
                .padding(start = 7.dp, top = 0.dp, end = 4.dp, bottom = 0.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives this inner row the width the button leaves over, so a long name
            // ends in an ellipsis and the button stays in view.
            Row(
                modifier = Modifier.weight(1f),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Rounded.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.size(15.dp),
                    tint = if (selected) Color(0xFFFF4D6A) else PosterFocusStyle.themed(Color(0xFF8EA1C4)),
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    group,
                    color = Color.White,
                    fontSize = 10.5.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                )
            }
            TvPillButton(
                if (selected) "Retirer" else "Ajouter",
                modifier = Modifier.focusProperties(
                    remember(index) { FavoriteFocusProperties(index, favoriteRequester) }
                ),
                shape = RoundedCornerShape(7.dp),
                height = 24.dp,
                paddingValues = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                textSize = 10,
            ) {
                // The lambda captures selected from this composition, so a click passes the state
                // the row showed when it was last drawn.
                FavoriteGroupToggle(selected, group, onSelectGroup, localSelectedGroups, simpleFavoriteUi)
            }
        }
    }
}
