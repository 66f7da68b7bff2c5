/*
 * Renders the Maintenance block of the premium settings screen: a section title, a 10 dp gap, then
 * a full-width wrap of pill buttons, each firing one constructor callback. Nullable callbacks act
 * as switches, so their button is left out when the callback is null. The subscription sync,
 * full-list load and film/series cache buttons always appear. The set of buttons is fixed for each
 * instance, since every input is a private val.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class SettingsPremiumMaintenanceBlockContent(
    private val onSaveAndSync: (() -> Unit)?,
    private val onSyncSubscriptions: () -> Unit,
    private val onForceUpdateNow: () -> Unit,
    private val onSyncEpg: (() -> Unit)?,
    private val onClearVodSeriesCache: () -> Unit,
    private val onFactoryRefresh: (() -> Unit)?,
    private val factoryRefreshDimmed: Boolean,
    private val onReset: (() -> Unit)?,
) {
    /**
     * As an operator invoke, an instance is drawn by calling it like a function from inside
     * composable content, and the buttons appear on screen in the order of the calls below.
     */
    @Composable
    operator fun invoke() {
        SettingsPremiumSectionTitle(title = "Maintenance")
        Spacer(Modifier.height(10.dp))
        SettingsPremiumPillWrap(modifier = Modifier.fillMaxWidth()) {
            // Checking the private val lets Kotlin smart-cast it to a non-null lambda for onClick.
            if (onSaveAndSync != null) {
                SettingsPremiumPillButton(
                    label = "Enregistrer & charger",
                    onClick = onSaveAndSync,
                )
            }
            SettingsPremiumPillButton(
                label = "Synchroniser mes abonnements",
                onClick = onSyncSubscriptions,
            )
            SettingsPremiumPillButton(
                label = "Charger la liste complète",
                onClick = onForceUpdateNow,
            )
            if (onSyncEpg != null) {
                SettingsPremiumPillButton(
                    label = "Synchroniser le guide TV",
                    onClick = onSyncEpg,
                )
            }
            SettingsPremiumPillButton(
                label = "Vider le cache films/séries",
                onClick = onClearVodSeriesCache,
            )
            if (onFactoryRefresh != null) {
                SettingsPremiumPillButton(
                    label = "Remettre l'application à neuf",
                    onClick = onFactoryRefresh,
                    dimmed = factoryRefreshDimmed,
                )
            }
            if (onReset != null) {
                SettingsPremiumPillButton(
                    label = "Réinitialiser",
                    onClick = onReset,
                )
            }
        }
    }
}
