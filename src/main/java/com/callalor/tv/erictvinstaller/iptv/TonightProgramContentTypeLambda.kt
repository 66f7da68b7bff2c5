package com.callalor.tv.erictvinstaller.iptv

/** Type de contenu des lignes Tonight : `null` pour toutes. */
internal object TonightProgramContentType {
    /**
     * The index is ignored, so every row has the same null type.
     */
    val contentType: (Int) -> Any? = { null }
}
