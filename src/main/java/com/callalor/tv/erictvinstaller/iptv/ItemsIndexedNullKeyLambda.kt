package com.callalor.tv.erictvinstaller.iptv

/** Lit l'élément à l'indice donné puis renvoie toujours null. */
internal class ItemsIndexedNullKeyLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // The result is discarded, but an out-of-range index still throws.
        items[i]
        return null
    }
}
