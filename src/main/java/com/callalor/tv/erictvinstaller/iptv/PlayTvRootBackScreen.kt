package com.callalor.tv.erictvinstaller.iptv

// Écran de départ au back racine : choix au démarrage ; sinon menu d'accueil profil.
enum class PlayTvRootBackScreen {
    /**
     * This is also what playTvRootBackScreen returns when the root handler is off.
     */
    NONE,
    STARTUP_CHOOSE,
    HOME_MENU
}
