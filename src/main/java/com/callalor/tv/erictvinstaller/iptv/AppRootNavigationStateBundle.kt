package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Regroupe les états de navigation de la racine de l'application.
 */
class AppRootNavigationStateBundle(
    val sectionState: MutableState<Section>,
    val sectionBeforeSearchState: MutableState<Section?>,
    val paneDepthBeforeSearchState: MutableState<Int>,
    val paneDepthState: MutableState<Int>
)
