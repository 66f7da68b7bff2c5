package com.callalor.tv.erictvinstaller.iptv

import android.media.MediaCodecList
import android.os.Build

/** Le boîtier courant vu par [LiveEngineOverrideDevicePolicy]. */
internal object LiveEngineOverrideDevice {
    /** Name of the first AVC decoder the device announces, or null. */
    private val avcDecoderName: String? by lazy {
        runCatching {
            MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
                .firstOrNull { !it.isEncoder && it.supportedTypes.any { t -> t.equals("video/avc", true) } }?.name
        }.getOrNull()
    }

    val androidFallbackUnsuitable: Boolean
        get() = LiveEngineOverrideDevicePolicy.androidFallbackUnsuitable(Build.MODEL, avcDecoderName)

    fun describe(): String = "modèle=${Build.MODEL} décodeur AVC=${avcDecoderName ?: "inconnu"}"
}
