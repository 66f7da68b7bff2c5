/*
 * Holds a single app-wide observable flag; any composable that reads it recomposes when it is set.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

internal object StartupChooserSignals {
    var openSubscriptionPagesOnArrival by mutableStateOf(false)
}
