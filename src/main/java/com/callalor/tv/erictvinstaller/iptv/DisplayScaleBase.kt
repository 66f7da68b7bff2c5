/*
 * Holds a Compose Density together with an Android Configuration as one value.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.res.Configuration

import androidx.compose.ui.unit.Density

class DisplayScaleBase(
    val density: Density,
    val configuration: Configuration,
)
