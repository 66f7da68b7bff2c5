/*
 * Chooses how to play a search result from its bucket. REPLAY results go to `onPlayProgramResult`,
 * and all other buckets play the live stream by its id.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

internal class ProgramPlayHandler(
    private val program: SearchProgramResultUi,
    private val onPlayProgramResult: (SearchProgramResultUi) -> Unit,
    private val onPlayLive: (Int) -> Unit,
    private val stream: StreamEntity
) : (HomeEntry) -> Unit {
    override fun invoke(entry: HomeEntry) {
        // The bucket is read from `program`, not from the `entry` passed in, so it decides the
        // branch on its own.
        if (program.bucket == SearchProgramBucket.REPLAY) {
            onPlayProgramResult(program)
        } else {
            onPlayLive(stream.id)
        }
    }
}
