/*
 * Registers an empty dispose handler, so leaving this effect releases nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

private fun DisposableEffectScope.playerVideoLayoutDispose40a(): DisposableEffectResult =
    onDispose {
    }
