package com.callalor.tv.erictvinstaller.iptv

/**
 * Etat global des moteurs vidéo :
 *  • ALL_VLC     : tous les types de contenu joueront en VLC
 *  • ALL_ANDROID : tous les types de contenu joueront avec le lecteur Android
 *  • MIXED       : moteurs différents selon types de contenu
 */
enum class PlayerEngineGlobalState {
    ALL_VLC,
    ALL_ANDROID,
    /**
     * This covers any split of engines across content types.
     */
    MIXED
}
