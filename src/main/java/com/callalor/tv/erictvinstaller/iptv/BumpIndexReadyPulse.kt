/*
 * Increments the shared pulse counter so Compose readers of its value recompose.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableIntState

private fun bumpIndexReadyPulse(indexReadyPulse: MutableIntState) {
    indexReadyPulse.intValue = indexReadyPulse.intValue + 1
}
