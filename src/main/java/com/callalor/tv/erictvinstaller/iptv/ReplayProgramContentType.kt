package com.callalor.tv.erictvinstaller.iptv

/**
 * Content-type function for the program list. It fails if the index is outside items.
 */
private class ReplayProgramContentType(
    private val items: List<XtreamCatchupProgram>,
) : Function1<Int, Any?> {

    // Programs share no content type; the item is still read for its index check.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
