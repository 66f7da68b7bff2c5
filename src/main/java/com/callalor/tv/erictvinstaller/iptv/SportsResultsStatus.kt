package com.callalor.tv.erictvinstaller.iptv

/** Statut d'une rencontre dans les résultats. */
enum class SportsResultsStatus { LIVE, FINISHED, UPCOMING }
