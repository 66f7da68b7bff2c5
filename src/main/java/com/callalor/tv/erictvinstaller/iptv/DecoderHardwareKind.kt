package com.callalor.tv.erictvinstaller.iptv

/** Nature de l'unité de décodage. */
internal enum class DecoderHardwareKind {
    HARDWARE,
    SOFTWARE,
    /**
     * For when neither hardware nor software decoding is established.
     */
    UNKNOWN
}
