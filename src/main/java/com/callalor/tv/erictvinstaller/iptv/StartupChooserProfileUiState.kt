/*
 * Holds the startup chooser's profile-screen state in Compose snapshot state, so writes trigger
 * recomposition, and keeps one instance across recompositions.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue

internal class StartupChooserProfileUiState {
    var manageMode by mutableStateOf(false)
    var manageAnchorProfileId by mutableStateOf<String?>(null)
    var returnFocusTarget by mutableStateOf(StartupReturnFocusTarget.PROFILE)
    /**
     * Held with mutableIntStateOf, which stores the Int without boxing.
     */
    var returnPosterFocusSignal by mutableIntStateOf(0)
    var restoreFocusAfterOverlay by mutableStateOf(false)
}

/**
 * remember has no keys, so the instance lasts while this call stays in composition.
 */
@Composable
internal fun rememberStartupChooserProfileUiState(): StartupChooserProfileUiState = remember {
    StartupChooserProfileUiState()
}
