package com.callalor.tv.erictvinstaller.iptv

/** Clé de ligne Tonight. */
internal object TonightProgramKey {
    /** Une entrée par (guide source, début, titre). */
    val key: (Int, TonightProgramUi) -> Any = { _, item ->
        "${item.sourceGuideKey ?: "?"}|${item.startMs}|${item.title}"
    }
}
