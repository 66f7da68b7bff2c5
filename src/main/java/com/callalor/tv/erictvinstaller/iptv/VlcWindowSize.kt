package com.callalor.tv.erictvinstaller.iptv

/** Taille de fenêtre vidéo demandée à libVLC, en pixels. */
data class VlcWindowSize(val width: Int, val height: Int) {
    /** Only a size with both sides positive can be forwarded to the vout. */
    val valid: Boolean get() = width > 0 && height > 0
}
