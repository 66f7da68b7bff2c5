/*
 * Shows a modal digit pad over a dimmed screen for typing a number of up to four digits, which the
 * caller then opens. The typed text and an error line live in MutableStates owned by the caller.
 * Every key except OK updates value and clears error, while OK passes value to onSubmit, which may
 * set error to show it under the number. Focus goes to the first key when the pad appears, and
 * Back calls onDismiss.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Pavé de saut de chaîne : les chiffres (au pavé ou à la télécommande) remplissent le numéro, 4
 * chiffres au plus ; « OK » ouvre la chaîne de ce numéro, « Effacer » retire le dernier chiffre,
 * Retour ferme le pavé.
 */
@Composable
internal fun ChannelJumpPad(
    numberedItemLabel: String,
    value: MutableState<String>,
    error: MutableState<String?>,
    onDismiss: () -> Unit,
    onSubmit: (String) -> Unit,
) {
    // Attached below to the "1" key, the top-left key of the grid.
    val first = remember { FocusRequester() }
    // Remembered per onDismiss, so a new callback gets a new handler.
    val back = remember(onDismiss) { DialogBackKeyHandler(true, onDismiss) }
    // Asks once, on first composition, to focus the "1" key; any exception from the request is
    // ignored.
    LaunchedEffect(Unit) { runCatching { first.requestFocus() } }
    Box(modifier = Modifier.fillMaxSize().background(Color(0x99000000)), contentAlignment = Alignment.Center) {
        // Back presses reach this handler from whichever key holds focus inside the column.
        Column(
            modifier = Modifier.width(300.dp).background(Color(0xFF141C2E), RoundedCornerShape(14.dp)).padding(16.dp).onKeyEvent { back(it) },
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            Text("$numberedItemLabel n°", color = Color.White.copy(alpha = 0.7f), fontSize = 13.sp)
            // An empty number shows as a dash.
            Text(value.value.ifEmpty { "—" }, color = Color.White, fontSize = 28.sp)
            error.value?.let { Text(it, color = Color(0xFFFF4D6A), fontSize = 13.sp) }
            // Keys are laid out like a phone pad; r and c find the top-left key that gets the
            // first focus.
            listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("Effacer", "0", "OK")).forEachIndexed { r, keys ->
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // A fifth digit is ignored, so 1234 followed by 5 stays 1234. Effacer on an
                    // empty number leaves it empty. OK sends even an empty string and keeps error,
                    // so a message set by onSubmit stays visible.
                    keys.forEachIndexed { c, key ->
                        FocusListItem(
                            text = key,
                            selected = false,
                            modifier = Modifier.weight(1f).let { if (r == 0 && c == 0) it.focusRequester(first) else it },
                            onClick = {
                                when (key) {
                                    "OK" -> onSubmit(value.value)
                                    "Effacer" -> value.value = value.value.dropLast(1)
                                    else -> if (value.value.length < 4) value.value += key
                                }
                                if (key != "OK") error.value = null
                            },
                        )
                    }
                }
            }
        }
    }
}
