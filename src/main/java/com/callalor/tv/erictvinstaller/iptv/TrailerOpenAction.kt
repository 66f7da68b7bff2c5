/*
 * Click callback that opens the trailer for the key it was built with.
 */
package com.callalor.tv.erictvinstaller.iptv

private class TrailerOpenAction(
    private val onOpenTrailer: (String) -> Unit,
    private val key: String
) : () -> Unit {
    override fun invoke() {
        onOpenTrailer(key)
    }

}
