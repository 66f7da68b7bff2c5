package com.callalor.tv.erictvinstaller.iptv

import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Met a jour l'horloge du groupe actif toutes les 15 s.
 * Active uniquement si `showCurrentGroupClockInDescription` est true.
 */
private suspend fun androidx.compose.runtime.ProduceStateScope<String>.updateGroupClock(
    showCurrentGroupClockInDescription: Boolean,
) {
    // Disabled clock shows an empty string and starts no loop.
    if (!showCurrentGroupClockInDescription) {
        value = ""
        return
    }
    while (true) {
        val now = Calendar.getInstance()
        value = String.format(
            Locale.FRANCE,
            "%02d:%02d",
            now.get(Calendar.HOUR_OF_DAY),
            now.get(Calendar.MINUTE),
        )
        // With a 15 s refresh, the displayed minute can lag up to 15 s behind.
        delay(15_000L)
    }
}
