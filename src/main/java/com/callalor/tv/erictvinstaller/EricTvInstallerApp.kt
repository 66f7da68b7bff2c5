package com.callalor.tv.erictvinstaller

import android.app.Application
import android.os.StatFs
import androidx.work.Configuration
import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.disk.DiskCache
import com.callalor.tv.erictvinstaller.iptv.PlaybackSafeMemoryTrimCoordinator
import com.callalor.tv.erictvinstaller.iptv.SeriesCountsCache
import com.callalor.tv.erictvinstaller.iptv.TechLogMirror
import com.callalor.tv.erictvinstaller.iptv.UpdateHousekeeping
import com.callalor.tv.erictvinstaller.iptv.runStorageHousekeeping
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient

/**
 * The application: owns the Coil image loader (disk cache sized by StorageBudgetPolicy) and runs
 * the start-up one-shots, those that need credential-protected storage once it is unlocked (the
 * post-update housekeeping among them), and starts the tech-log mirror's watch.
 */
class EricTvInstallerApp : Application(), ImageLoaderFactory, Configuration.Provider {

    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    @Volatile private var createdImageLoader: ImageLoader? = null

    override fun onCreate() {
        super.onCreate()
        com.callalor.tv.erictvinstaller.iptv.XtreamApi.install(this)
        LegacyInstallMigration.runOnce(this)
        com.callalor.tv.erictvinstaller.iptv.SharedLiveStatsTrace.initOnce(this)
        DirectBootGate.runWhenUnlocked(this, "initialisation de l'application") {
            val iptvPrefs = getSharedPreferences("iptv_prefs", MODE_PRIVATE)
            SeriesCountsCache.init(iptvPrefs)
            EricMaxResolverCore.knownAnswers = getSharedPreferences("ericmax_known_answers", MODE_PRIVATE)
            appScope.launch { runStorageHousekeeping(this@EricTvInstallerApp) }
            appScope.launch { UpdateHousekeeping.runAfterUpdateIfDue(this@EricTvInstallerApp) }
            TechLogMirror.startIfWanted(this)
            if (!iptvPrefs.getBoolean(TRAILER_PURGE_KEY, false)) appScope.launch { purgeTrailerCacheOnce(iptvPrefs, TRAILER_PURGE_KEY, this@EricTvInstallerApp) }
            // The active subscription's catalogue and guide refreshes (WorkManager keeps one of each).
            XtreamRepository.forActivePlaylist(this)?.let {
                XtreamRepository.rescheduleBackgroundSync(this)
                it.schedulePeriodicXmltvRefresh()
            }
        }
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        PlaybackSafeMemoryTrimCoordinator.onTrimMemory(this, level)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        PlaybackSafeMemoryTrimCoordinator.onLowMemory(this)
    }

    private companion object {
        /** Set once the persisted trailer cache has been purged. */
        const val TRAILER_PURGE_KEY = "trailer_cache_purged"
    }

    /** WorkManager starts on first use with the default configuration. */
    override val workManagerConfiguration: Configuration
        get() = Configuration.Builder().build()

    /** Called by Coil on first use (Coil.imageLoader, AsyncImage). */
    override fun newImageLoader(): ImageLoader =
        ImageLoader.Builder(this)
            .diskCache {
                DiskCache.Builder()
                    .directory(cacheDir.resolve("image_cache"))
                    .maxSizeBytes(coilDiskCacheBytes())
                    .build()
            }
            .okHttpClient { OkHttpClient.Builder().dns(EricMaxDnsLookup()).build() }
            .build()
            .also { createdImageLoader = it }

    /** The image loader if Coil has already created it; never creates one. */
    fun peekCreatedImageLoader(): ImageLoader? = createdImageLoader

    private fun coilDiskCacheBytes(): Long {
        val stat = runCatching { StatFs(cacheDir.path) }.getOrNull()
        return StorageBudgetPolicy.coilDiskCacheBytes(
            totalBytes = stat?.totalBytes ?: 0L,
            availableBytes = stat?.availableBytes ?: 0L,
            isAmazonFireTv = DeviceAutoDetector.detect(this).typeKey == "FIRE_TV",
        )
    }
}
