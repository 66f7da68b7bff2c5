package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Compte les streams VOD actifs de la catégorie [catId] jusqu'au stream [targetId]
 * pour [AppRootVodSectionHost].
 */
internal class ActiveStreamsUpToStreamInCategoryCounter(
    private val catalogDao: IptvDao,
    private val catId: Int,
    private val targetId: Int,
) : suspend () -> Int {

    /**
     * Arguments go to the DAO as type, category id, then target stream id. The type is always
     * "VOD".
     */
    override suspend fun invoke(): Int =
        catalogDao.countActiveStreamsUpToStreamInCategory(
            "VOD",
            catId,
            targetId,
        )
}
