/*
 * Renders the body of a yes/no confirmation dialog inside the caller's Column: a question naming
 * the current and target device types through activity.labelFor, then two equal-width chips. OUI
 * calls onConfirm and NON calls onDismiss. Each chip is bound to the FocusRequester the caller
 * passes in, and once composed the effect moves focus to OUI, so frYes must be attached before
 * that effect runs.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

/**
 * Contenu de la dialog de confirmation.
 *
 * Affiche :
 *   - Question "Passer de <X> a <Y> ?"
 *   - 2 chips OUI (focus auto) / NON, avec poids egaux
 */
@Composable
internal fun ColumnScope.ConfirmSystemChangeDialogContent(
    activity: MainActivity,
    current: DeviceType,
    target: DeviceType,
    onConfirm: () -> Unit,
    frYes: FocusRequester,
    onDismiss: () -> Unit,
    frNo: FocusRequester,
) {
    Text(
        text = "Passer de \"${activity.labelFor(current)}\" à \"${activity.labelFor(target)}\" ?",
        style = MaterialTheme.typography.bodyLarge,
    )
    Spacer(Modifier.height(12.dp))
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Both chips use weight(1f) within the Row, so each takes half the width left after the 12
        // dp gap, for example 150 dp each from a 312 dp row.
        activity.DialogChip(
            "OUI", false, onConfirm,
            modifier = Modifier.weight(1f).height(36.dp),
            fr = frYes,
            false, false,
        )
        // Apart from its label, callback and FocusRequester, this chip is built the same way as
        // OUI, so the two stay the same size.
        activity.DialogChip(
            "NON", false, onDismiss,
            modifier = Modifier.weight(1f).height(36.dp),
            fr = frNo,
            false, false,
        )
    }
    // Force focus sur OUI a l'ouverture (apres composition).
    LaunchedEffect(Unit) { frYes.requestFocus() }
}
