package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Build
import android.view.KeyEvent
import com.callalor.tv.erictvinstaller.DnsConnectionDetector
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Raccourcis télécommande vers les sections (VOD / Séries / TV / Radio).
 *
 * - Touches F1 / F2 / F3 / F7 : actives seulement sur un appareil Formuler.
 * - Touches couleur (rouge / vert / jaune / bleu) : actives partout.
 */
object FormulerHotkeys {

    /**
     * One buffered slot lets tryEmit from a key handler succeed while a collector is busy; further
     * presses before it catches up are rejected.
     */
    val requests = MutableSharedFlow<Section>(extraBufferCapacity = 1)

    fun isFormulerDevice(context: Context): Boolean {
        // The Build fields are platform types, so a null is treated as an empty string.
        val brand = Build.BRAND ?: ""
        if (brand.contains("formuler", ignoreCase = true)) return true
        val maker = Build.MANUFACTURER ?: ""
        if (maker.contains("formuler", ignoreCase = true)) return true
        // Sinon : détection spécifique Formuler Z ; toute erreur vaut « non ».
        return runCatching { DnsConnectionDetector.isFormulerZDevice(context) }.getOrDefault(false)
    }

    /**
     * F keys map only when formuler is true; the colour keys ignore it.
     */
    fun sectionFor(keyCode: Int, formuler: Boolean): Section? {
        return when (keyCode) {
            KeyEvent.KEYCODE_F1 -> if (formuler) Section.VOD else null
            KeyEvent.KEYCODE_F2 -> if (formuler) Section.SERIES else null
            KeyEvent.KEYCODE_F3 -> if (formuler) Section.TV else null
            KeyEvent.KEYCODE_F7 -> if (formuler) Section.RADIO else null
            KeyEvent.KEYCODE_PROG_RED -> Section.VOD
            KeyEvent.KEYCODE_PROG_GREEN -> Section.SERIES
            KeyEvent.KEYCODE_PROG_YELLOW -> Section.TV
            KeyEvent.KEYCODE_PROG_BLUE -> Section.RADIO
            else -> null
        }
    }
}
