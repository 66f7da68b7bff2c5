package com.callalor.tv.erictvinstaller.iptv

import android.os.SystemClock
import kotlinx.coroutines.delay

// Watchdog « Play TV allumé » : toutes les 2 s, note l'heure de la dernière session VLC
// audiblement active ; une erreur de la vérification compte comme « inactive ».
internal suspend fun watchPlayTvKeepScreen(activity: IptvMainActivity) {
    while (true) {
        if (runCatching { anyVideoVlcSessionAudiblyActive() }.getOrDefault(false)) {
            // Monotonic clock, immune to wall-clock changes; the stamp only advances on an audible
            // check.
            activity.playTvLastVideoPlayingAtMs = SystemClock.elapsedRealtime()
        }
        // Only suspension point, so cancelling the caller stops the loop here.
        delay(2000)
    }
}
