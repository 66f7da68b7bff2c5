package com.callalor.tv.erictvinstaller.iptv

import kotlin.ranges.coerceAtLeast

/**
 * Horodatage du dernier lancement de la lecture catch-up, utilisé pour le délai de
 * grâce du BACK ([CatchupMiniRelaunchPolicy.decideOnBack]). Global au processus et
 * non persisté.
 */
internal object CatchupLaunchClock {
        @Volatile private var lastLaunchAtMs: Long = 0L

        /** Écrase l'instant précédent. */
        fun noteLaunch(nowMs: Long) {
            lastLaunchAtMs = nowMs
        }

        /** Durée écoulée depuis [lastLaunchAtMs]. `-1` = aucun lancement connu. */
        fun sinceLaunchMs(nowMs: Long): Long =
                if (lastLaunchAtMs <= 0L) -1L else (nowMs - lastLaunchAtMs).coerceAtLeast(0L)

        /** Tests uniquement. */
        fun resetForTests() {
            lastLaunchAtMs = 0L
        }
    }
