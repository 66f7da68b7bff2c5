/*
 * Turns a key function of index and programme into one of index alone.
 */
package com.callalor.tv.erictvinstaller.iptv

private class ReplayProgramKey(
    private val key: (Int, XtreamCatchupProgram) -> String,
    private val items: List<XtreamCatchupProgram>,
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any = key(index, items[index])
}
