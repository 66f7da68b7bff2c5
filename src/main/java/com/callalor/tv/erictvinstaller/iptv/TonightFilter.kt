/*
 * Lists the tonight filter tabs with their French labels and the aiType tag each one matches.
 * TOUT, TNT and EVENEMENT carry no aiType.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class TonightFilter(val label: String, val aiType: String?) {
    TOUT("Tout", null),
    TNT("TNT", null),
    EVENEMENT("Événement", null),
    CINEMA("Cinéma", "FILM"),
    SERIES("Séries", "SERIE"),
    DIVERTISSEMENT("Divertissement", "EMISSION"),
    TELEREALITE("Téléréalité", "TELEREALITE"),
    DOCS("Docs", "DOCUMENTAIRE"),
    JEUNESSE("Jeunesse", "JEUNESSE"),
    INFO("Info", "INFO"),
    SPECTACLES("Art et spectacles", "SPECTACLE"),
    SPORT("Sport", "SPORT"),
}
