/*
 * Draws one profile row of a lazy list as a focusable item followed by 6 dp of spacing. The row is
 * marked selected when its id equals the active profile id, and a click passes that id to the
 * callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ProfileListItem(
    private val items: List<UserProfile>,
    private val activeUserProfileId: String?,
    private val onSelectProfile: (String) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        FocusListItem(
            text = item.name,
            selected = item.id == activeUserProfileId,
            onClick = { onSelectProfile(item.id) }
        )
        Spacer(Modifier.height(6.dp))
    }
}
