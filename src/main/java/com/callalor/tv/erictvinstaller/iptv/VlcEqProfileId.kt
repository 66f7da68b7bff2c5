/*
 * Lists the equalizer profiles, each pairing a stable persistence key with a French display label.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class VlcEqProfileId(val persistedId: String, val label: String) {
    OFF("off", "Désactivé"),
    FLAT("flat", "Normal"),
    DIALOGUE("dialogue", "Voix"),
    CLARITY("clarity", "Clarté"),
    FILM("film", "Film"),
    MUSIC("music", "Musique"),
    BASS("bass", "Graves"),
    CUSTOM("custom", "Personnalisé"),
}
