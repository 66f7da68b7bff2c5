package com.callalor.tv.erictvinstaller.iptv.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XmlTvEpgStore

/** Live and radio catalogue of the active playlist, refreshed in full ("xtream_live_2h"). */
class XtreamLiveSyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repo = XtreamRepository.forActivePlaylist(applicationContext) ?: return Result.success()
        val api = repo.buildApiFromPrefs() ?: return Result.success()
        return retryOrFail(repo.primeLiveAndRadio(api, force = true), runAttemptCount)
    }
}

/** XMLTV guide of the active playlist, downloaded and indexed ("xtream_periodic_xmltv"). */
class XmltvDailySyncWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result {
        val repo = XtreamRepository.forActivePlaylist(applicationContext) ?: return Result.success()
        val api = repo.buildApiFromPrefs() ?: return Result.success()
        return retryOrFail(XmlTvEpgStore(applicationContext).syncFromPortal(api, repo.profileId), runAttemptCount)
    }
}

/** Full VOD or series refresh of the active playlist, shared by the daily workers. */
internal suspend fun runVodLikeSync(context: Context, type: ContentType, params: WorkerParameters): ListenableWorker.Result {
    val repo = XtreamRepository.forActivePlaylist(context) ?: return ListenableWorker.Result.success()
    repo.buildApiFromPrefs() ?: return ListenableWorker.Result.success()
    return retryOrFail(repo.primeStartupCatalog(type, null).ifEmpty { null }, params.runAttemptCount)
}

/** Success without error; otherwise retried twice, then failed until the next period. */
private fun retryOrFail(error: String?, runAttemptCount: Int): ListenableWorker.Result = when {
    error == null -> ListenableWorker.Result.success()
    runAttemptCount < 2 -> ListenableWorker.Result.retry()
    else -> ListenableWorker.Result.failure()
}
