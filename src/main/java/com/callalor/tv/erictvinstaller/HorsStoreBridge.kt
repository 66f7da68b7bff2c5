package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.Intent

/** Stub bridge: no Hors Store launcher intent and no tunnel start. */
object HorsStoreBridge {

    fun launcherIntent(context: Context): Intent? = null

    fun maybeStartTunnelFromEricMax(context: Context) {
        // No-op.
    }
}
