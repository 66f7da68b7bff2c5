/*
 * Runs the live, VOD, series and XMLTV sync workers one after another with this worker's
 * parameters, and folds their four results into one.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException

class XtreamForceNowWorker(
    appContext: Context,
    private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val live = XtreamLiveSyncWorker(applicationContext, workerParams).doWork()
            val vod = XtreamVodDailyWorker(applicationContext, workerParams).doWork()
            val series = XtreamSeriesDailyWorker(applicationContext, workerParams).doWork()
            val xmltv = XmltvDailySyncWorker(applicationContext, workerParams).doWork()

            val results = listOf(live, vod, series, xmltv)
            // A success carrying output data still counts as success
            when {
                // Retry outranks everything. Otherwise the first non-success, such as a VOD
                // failure, is returned, and the successes' output data is dropped.
                results.any { it == Result.retry() } -> Result.retry()
                results.any { it != Result.success(it.outputData) } -> results.first { it != Result.success(it.outputData) }
                else -> Result.success()
            }
        } catch (t: Throwable) {
            // Cancellation is rethrown so the work can stop; any other throwable from any worker
            // becomes a retry.
            if (t is CancellationException) throw t
            Result.retry()
        }
    }
}
