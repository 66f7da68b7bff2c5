package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

/** Réinitialise, après 1 s, le flag qui supprime le clic suivant un long-press catégorie. */
suspend fun resetSuppressClickAfterLongPress(catSuppressClickAfterLongPress: MutableState<Boolean>) {
    // The click after a long-press stays suppressed for one second.
    delay(1000)
    catSuppressClickAfterLongPress.value = false
}
