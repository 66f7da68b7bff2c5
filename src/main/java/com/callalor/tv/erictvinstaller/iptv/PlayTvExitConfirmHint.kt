package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

// Indice de confirmation de sortie : show() à l'armement (nouveau jeton à chaque fois),
// hide() remet le jeton à zéro.
object PlayTvExitConfirmHint {
    /**
     * serial only grows, so each show() gives a token different from the previous one, even after
     * hide(). The first token shown is 1.
     */
    private var serial = 0

    /**
     * Zero means no hint is shown.
     */
    var token by mutableIntStateOf(0)
        private set

    fun show() {
        serial += 1
        token = serial
    }

    fun hide() {
        token = 0
    }
}
