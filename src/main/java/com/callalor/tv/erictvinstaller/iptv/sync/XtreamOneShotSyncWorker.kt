/*
 * Runs one sync worker chosen by this request's tags and returns its result unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

class XtreamOneShotSyncWorker(
    appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        val tags = workerParams.tags
        // Tags are checked in order LIVE, VOD, SERIES, XMLTV, so a request tagged VOD and XMLTV
        // runs only VOD. With none of them it succeeds without syncing.
        return when {
            tags.contains("LIVE") -> XtreamLiveSyncWorker(applicationContext, workerParams).doWork()
            tags.contains("VOD") -> XtreamVodDailyWorker(applicationContext, workerParams).doWork()
            tags.contains("SERIES") -> XtreamSeriesDailyWorker(applicationContext, workerParams).doWork()
            tags.contains("XMLTV") -> XmltvDailySyncWorker(applicationContext, workerParams).doWork()
            else -> Result.success()
        }
    }
}
