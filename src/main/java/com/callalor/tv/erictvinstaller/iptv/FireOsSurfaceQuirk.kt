package com.callalor.tv.erictvinstaller.iptv

import android.os.Build

/**
 * Fire OS 6 (Android 7.1 et avant) : le décodeur vidéo ne suit pas un changement de surface
 * sans le contournement de Media3.
 */
object FireOsSurfaceQuirk {
    val active: Boolean by lazy {
        DeviceProfile.isAmazonFireTv() && Build.VERSION.SDK_INT <= ExoLivePolicy.FIRE_OS6_SURFACE_WORKAROUND_MAX_SDK
    }
}
