/*
 * Runs the four-digit PIN keypad. Digits build up in a MutableState string; on the fourth,
 * pushDigit compares pinHashOf of the code with the expected hash, or accepts any full code when
 * that hash is blank. PinKeypadDialog owns the value and error states, shows filled and empty dots
 * from the length and lays the twelve PIN_KEYPAD_KEYS in a three-column grid through
 * PinKeypadItem. It then gives the first key, digit 1, the initial focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Longueur d'un code PIN de profil. */
internal const val PIN_LENGTH = 4

/** Touches du pavé : 1 à 9, puis Effacer, 0, Retour arrière. */
internal val PIN_KEYPAD_KEYS: List<PinKey> =
    (1..9).map { PinKey.Digit("$it") } + listOf(PinKey.Clear, PinKey.Digit("0"), PinKey.Delete)

/** Empreinte enregistrée d'un code PIN (comparée à `UserProfile.pinHash` et `PinUnlockRequest.expectedHash`). */
internal fun pinHashOf(pin: String): String = sha256Hex(pin)

/**
 * Ajoute un chiffre ; au 4e, le code est vérifié : sans empreinte attendue (saisie d'un nouveau code)
 * ou avec la bonne, [onSuccess] reçoit le code ; sinon la saisie repart de zéro avec un message.
 */
internal fun pushDigit(
    value: MutableState<String>,
    error: MutableState<String>,
    expectedHash: String,
    onSuccess: (String) -> Unit,
    digit: String
) {
    // Once four digits are held, for example after onSuccess when the caller keeps the dialog
    // open, further digits are ignored.
    if (value.value.length >= PIN_LENGTH) return
    // Any accepted digit clears the previous error message.
    error.value = ""
    value.value += digit
    // For example, "12" plus "3" gives three digits and returns; adding "4" reaches PIN_LENGTH and
    // the code is checked.
    if (value.value.length < PIN_LENGTH) return
    val pin = value.value
    // A blank expectedHash means a new code is being chosen, so any full code passes.
    if (expectedHash.isBlank() || pinHashOf(pin) == expectedHash) {
        onSuccess(pin)
    } else {
        // The wrong code is dropped so the next digit starts afresh, and the message stays until
        // another key is pressed.
        value.value = ""
        error.value = "Code PIN incorrect."
    }
}

internal fun del(value: MutableState<String>, error: MutableState<String>) {
    // On an empty code dropLast leaves it empty, so Delete never fails.
    value.value = value.value.dropLast(1)
    error.value = ""
}

internal fun clear(value: MutableState<String>, error: MutableState<String>) {
    // Clears both, so the error message goes away along with the dots.
    value.value = ""
    error.value = ""
}

@Composable
internal fun PinKeyButton(key: PinKey, modifier: Modifier, onClick: () -> Any?) {
    // Set only by onFocusChanged; it picks the key's colours.
    var focused by remember { mutableStateOf(false) }
    // The when covers all three key kinds, so each key gets a label.
    val label = when (key) {
        is PinKey.Digit -> key.value
        PinKey.Delete -> "⌫"
        PinKey.Clear -> "Effacer"
    }
    // clip comes before background, so the fill follows the 10 dp rounded corners; the 5 dp
    // padding outside the size leaves gaps between keys.
    Box(
        modifier = modifier
            .padding(5.dp)
            .size(width = 72.dp, height = 52.dp)
            .onFocusChanged { focused = it.isFocused }
            .clip(RoundedCornerShape(10.dp))
            .background(if (focused) Color.White else Color(0xFF24242E))
            .clickable { onClick() },
        contentAlignment = Alignment.Center
    ) {
        // Digits use 22 sp and the two word or symbol keys use 14 sp.
        Text(label, color = if (focused) Color.Black else Color.White, fontSize = if (key is PinKey.Digit) 22.sp else 14.sp)
    }
}

/**
 * Pavé de saisie d'un code PIN (déverrouillage, création, confirmation) : [expectedHash] vide
 * accepte tout code complet.
 */
@Composable
internal fun PinKeypadDialog(title: String, expectedHash: String, onSuccess: (String) -> Unit, onDismiss: () -> Unit) {
    // Keyed on title and expectedHash, so moving to a new step, such as confirming a new code
    // under a new title, starts empty and without an error.
    val value = remember(title, expectedHash) { mutableStateOf("") }
    val error = remember(title, expectedHash) { mutableStateOf("") }
    // One requester per key, in the same order as PIN_KEYPAD_KEYS, shared with every
    // PinKeypadItem.
    val keyFocusRequesters = remember { List(PIN_KEYPAD_KEYS.size) { FocusRequester() } }
    StartupChooserDialogFrame(title, onDismiss = onDismiss) {
        // For example, two digits entered show "●●○○".
        Text(
            "●".repeat(value.value.length) + "○".repeat(PIN_LENGTH - value.value.length),
            color = Color.White,
            fontSize = 26.sp
        )
        if (error.value.isNotBlank()) Text(error.value, color = Color(0xFFFF6B6B), fontSize = 14.sp)
        // Three fixed columns give four rows for the twelve keys inside a 260 by 260 dp area.
        LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.width(260.dp).height(260.dp)) {
            items(PIN_KEYPAD_KEYS.size) { index ->
                PinKeypadItem(index, PIN_KEYPAD_KEYS, keyFocusRequesters, expectedHash, onSuccess, value, error)
            }
        }
        // Runs again when the title changes, moving focus back to the first key; runCatching
        // covers a requester not yet attached, since requestFocus then throws.
        LaunchedEffect(title) { runCatching { keyFocusRequesters.first().requestFocus() } }
    }
}
