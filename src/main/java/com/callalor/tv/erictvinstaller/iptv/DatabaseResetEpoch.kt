package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.mutableLongStateOf

/**
 * Compteur d'époque de la base : [bump] l'incrémente à chaque remise à zéro, et [state]
 * permet aux observateurs Compose de réagir.
 */
object DatabaseResetEpoch {

    val state: MutableLongState = mutableLongStateOf(0L)

    fun bump() {
        // Each call yields a new value, so Compose readers of state recompose.
        state.longValue += 1L
    }
}
