/*
 * Focus-lost handler for one poster: it reports a new StartupPosterClick of its type and preview,
 * with false, to the focus-change callback.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class PosterFocusLost(private val onPosterFocusChange: (StartupPosterClick, Boolean) -> Unit, private val posterType: StartupPosterType, private val preview: StartupPosterPreview) : Function0<Unit> {
    override fun invoke() {
        onPosterFocusChange(StartupPosterClick(posterType, preview), false)
    }
}
