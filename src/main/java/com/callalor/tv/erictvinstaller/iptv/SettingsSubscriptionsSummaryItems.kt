/*
 * Draws each subscription playlist in a lazy grid as a compact, full-width showcase card with the
 * device badge hidden.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

private class SettingsSubscriptionsSummaryItems(
    private val items: List<XtreamPlaylist>
) : @Composable (LazyGridItemScope, Int) -> Unit {
    @Composable
    override fun invoke(
        scope: LazyGridItemScope,
        idx: Int
    ) {
        val playlist = items[idx]
        // Live status is switched on but passed as null, so the card gets no status value from
        // here.
        com.callalor.tv.erictvinstaller.iptv.SubscriptionShowcaseCard(
            playlist = playlist,
            compactCard = true,
            showDeviceBadge = false,
            modifier = Modifier.fillMaxWidth(),
            showLiveStatus = true,
            liveStatus = null
        )
    }
}
