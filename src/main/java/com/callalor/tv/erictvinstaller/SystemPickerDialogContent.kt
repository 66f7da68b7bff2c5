/*
 * Draws a device-type picker inside a column: a line showing the current type, four full-width
 * chips that each write their type into the shared selected state, and a right-aligned "Continuer"
 * chip that passes the chosen value to onConfirm. Picking a chip only changes state, and
 * confirming is a separate step. When the content is first composed, focus moves to the chip that
 * matches the selection.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SystemPickerDialogContent(
    activity: MainActivity,
    current: DeviceType,
    selected: MutableState<DeviceType>,
    frFire: FocusRequester,
    frTv: FocusRequester,
    frBox: FocusRequester,
    frFormuler: FocusRequester,
    onConfirm: (DeviceType) -> Unit,
    frContinue: FocusRequester
) {
    Text(
        "Actuel : ${activity.labelFor(current)}",
        color = MaterialTheme.colorScheme.secondary,
        style = MaterialTheme.typography.bodyMedium
    )
    Spacer(Modifier.height(6.dp))
    // Each chip's highlight is recomputed from selected.value on every recomposition, so a click
    // on any chip moves the highlight without other bookkeeping.
    activity.DialogChip(
        "Fire TV",
        selected.value == DeviceType.FIRE_TV,
        { selected.value = DeviceType.FIRE_TV },
        Modifier.fillMaxWidth(),
        frFire
    )
    activity.DialogChip(
        "TV Android",
        selected.value == DeviceType.ANDROID_TV,
        { selected.value = DeviceType.ANDROID_TV },
        Modifier.fillMaxWidth(),
        frTv
    )
    activity.DialogChip(
        "Boîtier Android",
        selected.value == DeviceType.ANDROID_BOX,
        { selected.value = DeviceType.ANDROID_BOX },
        Modifier.fillMaxWidth(),
        frBox
    )
    activity.DialogChip(
        "Formuler Z",
        selected.value == DeviceType.FORMULER_Z,
        { selected.value = DeviceType.FORMULER_Z },
        Modifier.fillMaxWidth(),
        frFormuler
    )
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.End,
        verticalAlignment = Alignment.Top
    ) {
        // The highlight flag is always false, so this chip never looks selected; its click reads
        // selected.value at click time, not at composition.
        activity.DialogChip(
            "Continuer",
            false,
            { onConfirm(selected.value) },
            Modifier.widthIn(min = 180.dp),
            frContinue
        )
    }
    // Focus the chip of the currently selected system
    LaunchedEffect(Unit) {
        // The LaunchedEffect is keyed on Unit, so it runs once per entry into composition and
        // later selection changes don't steal focus. FIRE_TV and any type without its own branch
        // fall to frFire.
        when (selected.value) {
            DeviceType.ANDROID_TV -> frTv
            DeviceType.ANDROID_BOX -> frBox
            DeviceType.FORMULER_Z -> frFormuler
            else -> frFire
        }.requestFocus()
    }
}
