/*
 * Wraps HomeEngine.recommendScore as a function object taking a stream and a weight map.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

private object FavRankedScore : (StreamEntity, Map<String, Double>) -> Double {
    override fun invoke(e: StreamEntity, w: Map<String, Double>) = HomeEngine.recommendScore(e, w)
}
