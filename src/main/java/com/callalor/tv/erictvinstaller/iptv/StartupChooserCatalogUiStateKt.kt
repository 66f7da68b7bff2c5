/*
 * Keeps one catalog state per profile across recompositions, and a changed profile id yields a
 * fresh, empty state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
internal fun rememberStartupChooserCatalogUiState(pageSingleProfileId: String) =
    remember(pageSingleProfileId) { StartupChooserCatalogUiState() }
