package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Lit en direct le flux logcat filtre "VLC:E" et declenche la bascule vers le
 * moteur Android des que le detecteur signale un flux corrompu, si la chaine
 * visee est toujours celle jouee en zone TV.
 */
internal suspend fun CoroutineScope.corruptStreamGuard(
    streamId: Int,
    currentLivePreview: State<LivePreviewState?>,
    currentSection: State<Section>,
    appContext: Context,
    playSharedLiveSource: (LivePreviewState, Int, Boolean) -> Unit,
) {
    // If logcat cannot be started, the guard returns at once without watching.
    val process = runCatching {
        // -T 1 skips older buffered lines; the filter keeps only VLC error lines and silences
        // every other tag.
        ProcessBuilder("logcat", "-v", "brief", "-T", "1", "VLC:E", "*:S")
            .redirectErrorStream(true)
            .start()
    }.getOrNull() ?: return
    val reader = launch {
        val detector = VlcCorruptStreamDetector()
        val input = process.inputStream.bufferedReader()
        while (true) {
            // End of stream or a read failure ends the loop.
            val line = runCatching { input.readLine() }.getOrNull() ?: break
            val reason = detector.offer(line, SystemClock.elapsedRealtime()) ?: continue
            Log.w(
                "EricTV.Vlc",
                "VLC_CORRUPT_STREAM_GUARD chaine=$streamId raison=$reason " +
                    "crc_total=${detector.crcTotal} -> bascule moteur Android"
            )
            withContext(Dispatchers.Main) {
                val live = currentLivePreview.value ?: return@withContext
                // The user may have changed channel or left TV since the guard started; then
                // nothing switches.
                if (live.streamId != streamId || currentSection.value != Section.TV) return@withContext
                LiveEngineOverride.flag(appContext, streamId, reason)
                logSharedLiveHealthAction("vlc_flux_corrompu", "bascule_android", 0, streamId)
                // autoplay=true : la lecture doit repartir toute seule apres la bascule.
                playSharedLiveSource(live, 0, true)
            }
            // Stops after the first report, even when the switch was skipped.
            break
        }
    }
    try {
        reader.join()
    } finally {
        // Also runs on cancellation, so the logcat process is stopped with the guard.
        runCatching { process.destroy() }
    }
}
