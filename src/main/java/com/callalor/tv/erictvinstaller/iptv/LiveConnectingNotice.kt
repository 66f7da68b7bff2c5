package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.delay
import java.util.Locale

const val LIVE_CONNECTING_LABEL = "Connexion..."

/** Grid status labels that mean "stream is starting", not a final failure. */
fun isLiveConnectingStatusLabel(label: String?): Boolean {
    // A fixed locale keeps lowercasing independent of the device language.
    val normalized = label?.trim()?.lowercase(Locale.FRANCE) ?: return false
    return normalized == "chargement..." ||
        normalized == "connexion" ||
        normalized == LIVE_CONNECTING_LABEL.lowercase(Locale.FRANCE)
}

/** How long the "Connexion..." hint stays visible after playback stops connecting. */
const val LIVE_CONNECTING_GRACE_MS = 350L

/** Shows the hint while connecting without a first frame, holding it briefly afterwards. */
@Composable
fun rememberLiveConnectingNoticeVisible(
    key: Any?,
    connectingNow: Boolean,
    renderedFirstFrame: Boolean,
    finalUnavailable: Boolean,
): Boolean {
    // Keyed so that switching to another key starts with no held hint.
    val holdVisible = remember(key) { mutableStateOf(false) }
    // Any input change cancels a running grace delay and re-evaluates.
    LaunchedEffect(key, connectingNow, renderedFirstFrame, finalUnavailable) {
        when {
            finalUnavailable -> holdVisible.value = false
            connectingNow && !renderedFirstFrame -> holdVisible.value = true
            // Reached once connecting ends or a frame has rendered. The hint lingers for the grace
            // period and then clears.
            holdVisible.value -> {
                delay(LIVE_CONNECTING_GRACE_MS)
                holdVisible.value = false
            }
        }
    }
    // A final failure hides the hint at once, without waiting for the effect to run.
    if (finalUnavailable) return false
    return (connectingNow && !renderedFirstFrame) || holdVisible.value
}
