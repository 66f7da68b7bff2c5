package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import java.io.File

/**
 * Entretien borné du stockage interne propre à l'application IPTV.
 *
 * Ce composant n'accède jamais au stockage externe partagé : il se limite aux fichiers
 * privés situés dans `Context.filesDir` et `Context.cacheDir`.
 *
 * Le nettoyage s'exécute au plus une fois par jour et par code de version :
 *
 * - un code de version enregistré différent déclenche une nouvelle passe ;
 * - l'horodatage préserve l'anti-rebond entre deux séances partageant le même code ;
 * - l'ouverture des préférences, la lecture des archives et les suppressions sont protégées :
 *   un échec de ces opérations n'interrompt pas l'application.
 *
 * Seuls les morceaux `.apk.part` de plus de deux heures et les archives `.apk` dont la version
 * installée est égale ou supérieure sont supprimés.
 */
object StorageHousekeeper {

    private const val PREFS_NAME = "storage_housekeeper"
    private const val KEY_LAST_RUN_MS = "last_run_ms"
    private const val KEY_LAST_VERSION_CODE = "last_version_code"

    private const val RUN_INTERVAL_MS = 24L * 60 * 60 * 1000

    /** Âge minimal d'un `.apk.part` avant sa suppression. */
    private const val STALE_PART_MS = 2L * 60 * 60 * 1000

    /**
     * Exécute l'entretien si le code de version diffère ou si les dernières 24 heures sont
     * écoulées. La métadonnée n'est écrite qu'après la passe d'entretien.
     */
    fun runIfDue(
        context: Context,
        nowMs: Long = System.currentTimeMillis(),
    ) {
        // If the preferences cannot be opened, the whole pass is skipped and nothing is recorded.
        val prefs = try {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        } catch (_: Throwable) {
            return
        }
        val lastRun = prefs.getLong(KEY_LAST_RUN_MS, 0L)
        // The default -1 never equals 3494, so the first call on a fresh install always cleans.
        val lastVersion = prefs.getLong(KEY_LAST_VERSION_CODE, -1L)
        val sameVersion = lastVersion == 3494L
        // A negative difference, from a clock set back, falls outside the range and forces a run.
        // The same goes for exactly 86_400_000 ms. The default lastRun of 0 always lands outside
        // the window.
        val withinWindow = nowMs - lastRun in 0..<RUN_INTERVAL_MS
        if (sameVersion && withinWindow) return

        // Metadata is written only after cleanup returns. An exception escaping it leaves the old
        // stamp, so the next call retries.
        cleanPrivateDownloads(context, nowMs)
        prefs.edit()
            .putLong(KEY_LAST_RUN_MS, nowMs)
            .putLong(KEY_LAST_VERSION_CODE, 3494L)
            .apply()
    }

    /** Racines privées examinées, sans doublon. */
    internal fun housekeepingDirectories(filesDir: File, cacheDir: File): List<File> = listOf(
        File(filesDir, "downloads"),
        cacheDir,
        File(cacheDir, "downloads"),
        File(cacheDir, "apk"),
        File(filesDir, "apk"),
    ).distinct()

    private fun cleanPrivateDownloads(context: Context, nowMs: Long) {
        // Only direct children are examined. A missing directory lists as null and is skipped.
        housekeepingDirectories(context.filesDir, context.cacheDir)
            .forEach { directory ->
                directory.listFiles()
                    ?.filter { it.isFile }
                    .orEmpty()
                    .forEach { file ->
                        val name = file.name.lowercase()
                        when {
                            name.endsWith(".apk.part") -> {
                                // Exactly 7_200_000 ms old is deleted. A future timestamp gives a
                                // negative age and is kept.
                                if (nowMs - file.lastModified() >= STALE_PART_MS) {
                                    try {
                                        // A false return from delete is ignored, and the file is
                                        // retried on the next pass.
                                        file.delete()
                                    } catch (_: Throwable) {
                                    }
                                }
                            }
                            name.endsWith(".apk") &&
                                isInstalledArchive(context, file) -> {
                                try {
                                    file.delete()
                                } catch (_: Throwable) {
                                }
                            }
                        }
                    }
            }
    }

    /**
     * Deletes when the installed version is higher, or equal with an update time at or after the
     * archive's mtime. Example: archive 12 with installed 11 is kept.
     */
    private fun isInstalledArchive(context: Context, archive: File): Boolean {
        val archiveInfo = archivePackageInfo(context, archive) ?: return false
        val packageName = archiveInfo.packageName?.trim().orEmpty()
        if (packageName.isBlank()) return false
        val installedInfo = installedPackageInfo(context, packageName) ?: return false
        val installedVersion = versionCode(installedInfo)
        val archiveVersion = versionCode(archiveInfo)
        return installedVersion > archiveVersion ||
            installedVersion == archiveVersion &&
            installedInfo.lastUpdateTime >= archive.lastModified()
    }

    private fun archivePackageInfo(context: Context, archive: File): PackageInfo? = try {
        if (Build.VERSION.SDK_INT >= 33) {
            context.packageManager.getPackageArchiveInfo(
                archive.absolutePath,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageArchiveInfo(archive.absolutePath, 0)
        }
    } catch (_: Throwable) {
        // Any failure, including an unparseable archive, yields null, so the archive is kept.
        null
    }

    private fun installedPackageInfo(context: Context, packageName: String): PackageInfo? = try {
        if (Build.VERSION.SDK_INT >= 33) {
            context.packageManager.getPackageInfo(
                packageName,
                PackageManager.PackageInfoFlags.of(0),
            )
        } else {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(packageName, 0)
        }
    } catch (_: Throwable) {
        // A package that is not installed throws here, so the archive is kept.
        null
    }

    /**
     * From API 28 the long code is read; older releases only have the int field.
     */
    @Suppress("DEPRECATION")
    private fun versionCode(info: PackageInfo): Long =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode else info.versionCode.toLong()
}
