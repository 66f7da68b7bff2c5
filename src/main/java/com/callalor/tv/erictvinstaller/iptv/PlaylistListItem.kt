/*
 * Draws one playlist row of a lazy list. The row's subtitle depends on the remote-managed flag,
 * the active playlist id and whether the row has stored credentials. The row is then drawn as a
 * focusable item followed by 6 dp of spacing, and every click passes the playlist id and true to
 * the callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class PlaylistListItem(
    private val items: List<XtreamPlaylist>,
    private val remoteManaged: Boolean,
    private val activePlaylistId: String?,
    private val serverUrl: String,
    private val onSelectPlaylist: (String, Boolean) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Credentials count only when server, username and password are all non-blank.
        val hasLocalCredentials = item.server.isNotBlank() &&
            item.username.isNotBlank() &&
            item.password.isNotBlank()
        // The first matching branch wins. In a remote-managed list, the active row shows serverUrl
        // when it is set, even if it has its own server. A remote row without credentials shows
        // "indisponible".
        val subtitle = when {
            remoteManaged && item.id == activePlaylistId && serverUrl.isNotBlank() -> serverUrl
            remoteManaged && hasLocalCredentials -> item.server
            remoteManaged -> "indisponible"
            hasLocalCredentials -> item.server
            else -> "abonnement incomplet"
        }

        FocusListItem(
            text = item.name,
            selected = item.id == activePlaylistId,
            subtitle = subtitle,
            onClick = { onSelectPlaylist(item.id, true) }
        )
        Spacer(Modifier.height(6.dp))
    }
}
