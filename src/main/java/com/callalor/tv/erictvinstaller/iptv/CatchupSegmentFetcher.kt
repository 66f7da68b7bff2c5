package com.callalor.tv.erictvinstaller.iptv

import java.io.IOException

/**
 * Source des segments amont servis par le relais catch-up.
 */
interface CatchupSegmentFetcher {
    @Throws(IOException::class)
    fun open(url: String, fromByte: Long): CatchupSegmentResponse
    fun closeAll()
    /**
     * By default, aborting closes every open response. Implementations may override it to stop
     * only the current one.
     */
    fun abortCurrent() {
        closeAll()
    }
}
