package com.callalor.tv.erictvinstaller.iptv

/**
 * Adding an entry breaks every exhaustive when over Section until that entry is handled.
 */
enum class Section {
    HOME,
    TV,
    RADIO,
    PROGRAMS_TV,
    VOD,
    SERIES,
    FAVORITES,
    FAVORITES_TV,
    FAVORITES_VOD,
    FAVORITES_SERIES,
    FAVORITES_RADIO,
    SETTINGS,
    /** Résultats de la recherche globale. */
    SEARCH,
    /** Résultats du bouton sport. */
    SPORTS_RESULTS,
}
