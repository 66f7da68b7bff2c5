package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Fil des arrêts et libérations natives VLC : un seul à la fois, hors du fil principal, pour
 * que deux sessions ne libèrent jamais leur lecteur natif en même temps.
 */
object VlcTeardownDispatcher {
    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(1)
}
