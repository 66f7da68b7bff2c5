package com.callalor.tv.erictvinstaller.iptv

/** The source under [TimeshiftGrowthCore]: reopened at a byte position when the file has grown. */
interface TimeshiftGrowthUpstream {
    /** Opens from [position] to the end; answers the length, or a negative value when unknown. */
    fun open(position: Long): Long
    fun read(buffer: ByteArray, offset: Int, length: Int): Int
    fun close()
    /** HTTP status of the last open, 0 when not HTTP. */
    fun responseCode(): Int
}
