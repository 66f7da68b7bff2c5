package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Compte les streams VOD de la plateforme [platformKey] jusqu'au stream [targetId]
 * pour [AppRootVodSectionHost].
 */
internal class PlatformStreamsUpToStreamCounter(
    private val catalogDao: IptvDao,
    private val platformKey: String,
    private val targetId: Int,
) : suspend () -> Int {

    /**
     * Arguments go to the DAO as type, platform key, then target stream id. The type is always
     * "VOD".
     */
    override suspend fun invoke(): Int =
        catalogDao.countPlatformStreamsUpToStream(
            "VOD",
            platformKey,
            targetId,
        )
}
