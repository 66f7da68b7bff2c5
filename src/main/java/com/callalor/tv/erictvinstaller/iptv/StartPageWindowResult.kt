package com.callalor.tv.erictvinstaller.iptv

/**
 * Résultat d'une fenêtre de modifications du démarrage
 * (startPage / destinations / directLaunch). `null` = pas de modification
 * de cette partie sur la fenêtre.
 */
data class StartPageWindowResult(
    val startPage: TvStartPageState?,
    val destinations: TvStartDestinationsState?,
    val directLaunch: Boolean?
) {
    /** Au moins une des trois parties a changé. */
    val hasChanges: Boolean get() = startPage != null || destinations != null || directLaunch != null
    /** Vrai si startPage ou destinations ont changé : pousser tout de suite. */
    val needsImmediatePush: Boolean get() = startPage != null || destinations != null
}
