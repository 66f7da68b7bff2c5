/*
 * Travel-mode row action: may launch an account refresh, then always requests a toggle of the
 * playlist.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TravelModeToggleAction(
    private val pl: XtreamPlaylist,
    private val travelModeController: StartupTravelModeToggleController,
    private val accountRefreshScope: CoroutineScope,
    private val profileSubscriptionLoading: Boolean,
    private val accountVerifying: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Refresh only if travelMode is false or null and the controller is idle; the launch isn't
        // awaited, and profileSubscriptionLoading is the constructor-time value.
        if (pl.travelMode != true && !travelModeController.busy) {
            accountRefreshScope.launch {
                refreshAccountWhenOpening(
                    profileSubscriptionLoading = profileSubscriptionLoading,
                    accountVerifying = accountVerifying
                )
            }
        }
        travelModeController.requestToggle(pl)
    }
}
