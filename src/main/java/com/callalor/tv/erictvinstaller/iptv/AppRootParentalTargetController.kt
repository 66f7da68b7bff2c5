/*
 * Decides whether a parental-control request needs PIN setup first, and after a protection change
 * increments a tick counter in the shared AppRootUiState.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootParentalTargetController(
    private val uiState: AppRootUiState
) {
    fun requestParentalTarget(
        target: ParentalTarget,
        currentPinHash: String?,
        alreadyProtected: Boolean,
        onStartPinSetup: (ParentalTarget) -> Unit,
        onOpenTargetDialog: (ParentalTarget) -> Unit
    ) {
        // The dialog opens when a PIN hash exists or the target is already protected; a null or
        // blank hash counts as no PIN.
        if (!currentPinHash.isNullOrBlank() || alreadyProtected) {
            onOpenTargetDialog(target)
        } else {
            onStartPinSetup(target)
        }
    }

    fun notifyParentalProtectionChanged(target: ParentalTarget) {
        // Single-item domains increment streamOrderTick; group domains increment
        // categoryOrderTick.
        when (target.domain) {
            ParentalDomain.TV_STREAM,
            ParentalDomain.MOVIE,
            ParentalDomain.SERIES,
            ParentalDomain.RADIO -> uiState.streamOrderTick++

            ParentalDomain.TV_GROUP,
            ParentalDomain.MOVIE_GROUP,
            ParentalDomain.SERIES_GROUP,
            ParentalDomain.RADIO_GROUP -> uiState.categoryOrderTick++
        }
    }
}
