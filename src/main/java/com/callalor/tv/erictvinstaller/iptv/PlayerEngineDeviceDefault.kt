package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Moteur par défaut de l'appareil quand l'utilisateur n'a rien choisi : Android sur le
 * Google TV Streamer (où la prévisualisation VLC partagée est refusée), VLC ailleurs.
 */
object PlayerEngineDeviceDefault {
    val androidByDefault: Boolean get() = DeviceProfile.isGoogleTvStreamerKirkwood()

    /** The stored choice wins; an absent key gives the device default. */
    fun read(prefs: SharedPreferences, key: String, default: Boolean): Boolean =
        if (prefs.contains(key)) prefs.getBoolean(key, default) else default
}
