package com.callalor.tv.erictvinstaller.iptv

/**
 * Paramètres d'un éditeur de texte : titre, valeur initiale, saisie masquée
 * ou non, et callback recevant la valeur saisie.
 */
data class EditorState(
    val title: String,
    val initial: String,
    val isPassword: Boolean,
    val onValue: (String) -> Unit,
)
