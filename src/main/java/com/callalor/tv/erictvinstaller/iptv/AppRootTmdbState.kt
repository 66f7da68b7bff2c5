/*
 * Holds Compose-observable TMDb state (movies, series, upcoming backdrops, loading and error
 * flags), seeded from the initial lists, plus a mutex for serializing refreshes.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.sync.Mutex

/**
 * État TMDb et verrou de rafraîchissement.
 */
class AppRootTmdbState(
    initialMovies: List<TmdbClient.TmdbMovie>,
    initialSeries: List<TmdbClient.TmdbShow>,
    initialUpcomingBackdrops: List<String>,
) {
    /**
     * Refresh coroutines can hold this lock so that two refreshes of the state never overlap.
     */
    val refreshMutex: Mutex = Mutex()

    /**
     * Marked volatile so a key written on one thread is visible to refresh code running on
     * another.
     */
    @Volatile
    var refreshApiKey: String = ""
    var movies by mutableStateOf(initialMovies)
    var series by mutableStateOf(initialSeries)
    var upcomingBackdrops by mutableStateOf(initialUpcomingBackdrops)
    var backdropIndex by mutableIntStateOf(0)
    var loading by mutableStateOf(false)
    var error by mutableStateOf<String?>(null)
    var refreshPulse by mutableIntStateOf(0)
}
