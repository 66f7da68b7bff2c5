/*
 * Wraps the repository's periodic XMLTV refresh scheduling as a no-argument suspend function
 * value.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

private class PeriodicXmltvRefreshStarter(
    private val xtreamRepo: XtreamRepository,
) : suspend () -> Unit {
    override suspend fun invoke() {
        xtreamRepo.schedulePeriodicXmltvRefresh()
    }
}
