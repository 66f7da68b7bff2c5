package com.callalor.tv.erictvinstaller.iptv

/** Le contexte timeshift est seulement capturé ; rien n'est appliqué ici. */
internal suspend fun applyTimeshiftContext(
    isTimeshiftContext: Boolean,
) {
}
