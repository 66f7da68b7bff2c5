package com.callalor.tv.erictvinstaller.iptv

/**
 * Lambda suspend renvoyant une liste vide.
 */
internal val vodEmptyStreamsLambda: suspend () -> List<XtreamStream> = {
    emptyList()
}
