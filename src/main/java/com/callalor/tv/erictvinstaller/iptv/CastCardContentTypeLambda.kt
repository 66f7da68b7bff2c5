/*
 * Maps any index to one constant content type, after first indexing the cast list.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class CastCardContentTypeLambda(
    private val items: List<TmdbClient.TmdbCastMember>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        // Indexing first means an out-of-range index throws instead of returning a type.
        items[index]
        return "cast_card"
    }
}
