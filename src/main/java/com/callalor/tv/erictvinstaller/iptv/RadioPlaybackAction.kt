/*
 * Packs one radio playback request and its completion callback into a no-argument function, so it
 * can be passed wherever a () -> Unit is expected.
 */
package com.callalor.tv.erictvinstaller.iptv

private class RadioPlaybackAction(
    private val actions: AppRootRadioPlaybackActions,
    private val index: Int,
    private val first: String,
    private val second: String,
    private val third: String,
    private val fourth: String,
    private val number: Int?,
    private val onDone: () -> Unit,
) : () -> Unit {
    /**
     * Forwards every stored value unchanged, in constructor order, to the shared static handler.
     */
    override fun invoke() {
        AppRootRadioPlaybackActions.invokeRadioPlaybackAction(
            actions,
            index,
            first,
            second,
            third,
            fourth,
            number,
            onDone,
        )
    }
}
