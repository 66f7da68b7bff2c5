/*
 * Click handler for one poster. It records the poster's index as last focused, notifies the row,
 * and then passes the poster type and preview to the click callback.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal class PosterClicked(private val index: Int, private val onRowFocused: () -> Unit, private val onPosterClick: (StartupPosterClick) -> Unit, private val posterType: StartupPosterType, private val preview: StartupPosterPreview, private val lastFocusedIndex: MutableState<Int>) : Function0<Unit> {
    override fun invoke() {
        lastFocusedIndex.value = index
                                                         onRowFocused()
                                                         // Each click builds a new StartupPosterClick from
                                                         // the type and preview stored at construction.
                                                         onPosterClick(StartupPosterClick(posterType, preview))
    }
}
