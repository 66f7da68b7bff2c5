package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/** Rien à libérer à la sortie de cet effet. */
internal fun DisposableEffectScope.playerVideoLayoutDispose33(): DisposableEffectResult =
    onDispose {
    }
