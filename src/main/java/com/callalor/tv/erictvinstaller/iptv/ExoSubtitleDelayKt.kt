/*
 * Gives the subtitle location the player should load. A blank input is returned as given, and a
 * zero delay returns the trimmed input. Local paths, with no scheme or the file scheme, go through
 * ExoSubtitleDelay.ensureShiftedFile and come back as a file Uri.
 */
@file:JvmName("ExoSubtitleDelayKt")

package com.callalor.tv.erictvinstaller.iptv

import android.net.Uri
import android.util.Log
import java.io.File
import java.util.Locale

/** Uri du fichier de sous-titres a servir a Exo, decale si demande. */
fun exoDelayedSubtitleUri(subtitleUri: String?, delayMs: Long): String? {
    val source = subtitleUri?.trim().orEmpty()
    if (source.isBlank()) return subtitleUri
    if (delayMs == 0L) return source
    return runCatching {
        val parsed = Uri.parse(source)
        val file = when (parsed.scheme?.lowercase(Locale.US)) {
            null -> File(source)
            "file" -> parsed.path?.let { File(it) }
            else -> null
        }
        val shifted = file?.let { ExoSubtitleDelay.ensureShiftedFile(it, delayMs) }
        // Any other scheme, a refused shift or an exception falls back to the trimmed source, and
        // only the last two outcomes are logged.
        if (file == null) {
            source
        } else if (shifted != null) {
            Log.i("EricTV.Vlc", "EXO_SUBTITLE_DELAY applique ms=$delayMs")
            Uri.fromFile(shifted).toString()
        } else {
            Log.i("EricTV.Vlc", "EXO_SUBTITLE_DELAY ignore ms=$delayMs")
            source
        }
    }.getOrElse { e ->
        Log.i(
            "EricTV.Vlc",
            "EXO_SUBTITLE_DELAY echec ms=$delayMs cause=${e.javaClass.simpleName}"
        )
        source
    }
}
