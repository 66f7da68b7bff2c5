/*
 * A WorkManager worker that hands the VOD sync to runVodLikeSync with the application context and
 * its own WorkerParameters, returning that call's Result.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.callalor.tv.erictvinstaller.iptv.ContentType

/**
 * Sync quotidien VOD.
 */
class XtreamVodDailyWorker(
    appContext: Context,
    private val workerParamsRef: WorkerParameters,
) : CoroutineWorker(appContext, workerParamsRef) {

    override suspend fun doWork(): Result =
        runVodLikeSync(applicationContext, ContentType.VOD, workerParamsRef)
}
