package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Compte les streams VOD actifs jusqu'au stream [targetId] pour [AppRootVodSectionHost].
 */
internal class ActiveStreamsUpToStreamCounter(
    private val catalogDao: IptvDao,
    private val targetId: Int,
) : suspend () -> Int {

    /**
     * The content type is always "VOD". Only targetId differs between instances.
     */
    override suspend fun invoke(): Int =
        catalogDao.countActiveStreamsUpToStream(
            "VOD",
            targetId,
        )
}
