/*
 * Checks the updates server for a newer build of this app and, when there is one, downloads it,
 * verifies it and hands it to the package installer. run fetches the remote item off the main
 * thread and refuses it unless it is verifiable and newer than BuildConfig.VERSION_CODE. It then
 * reuses or downloads the APK under filesDir/apk and compares its SHA-256 with the announced one.
 * Last, it reads the archive's package name and version code to confirm the file is the announced
 * build. Each step reports a French status line through mainStatus; each failure returns false,
 * and true means only that the install was handed off.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import com.callalor.tv.erictvinstaller.install.ApkInstaller
import com.callalor.tv.erictvinstaller.iptv.AppUpdatePrompt
import com.callalor.tv.erictvinstaller.net.downloadFirst
import com.callalor.tv.erictvinstaller.net.hasSpaceForCachedInternalApkInstall
import com.callalor.tv.erictvinstaller.net.hasSpaceForInternalApkDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.security.MessageDigest

/**
 * The app's own update from the updates server: its item in updates.json, download (CDN, then the
 * legacy path), SHA-256 and archive checks, the unknown-sources detour, then the install session.
 */
object ServerUpdateInstaller {
    /**
     * Checks that need no file run first, so nothing is written to storage for an item that would
     * be refused anyway.
     */
    suspend fun run(activityContext: Context, prompt: AppUpdatePrompt?, mainStatus: (String) -> Unit): Boolean {
        val appContext = activityContext.applicationContext
        reportMainStatus(mainStatus, "Recherche de la mise à jour…")
        val remote = withContext(Dispatchers.IO) { fetchRemoteApk(appContext) }
        if (remote == null) {
            reportMainStatus(mainStatus, "Aucune mise à jour trouvée sur le serveur.")
            return false
        }
        if (!serverUpdateItemVerifiable(remote.size, remote.versionCode, remote.sha256, remote.packageName, appContext.packageName)) {
            reportMainStatus(mainStatus, "Mise à jour refusée : le serveur ne donne pas de quoi la vérifier.")
            return false
        }
        // An equal code counts as up to date: a remote 42 against an installed 42 stops here.
        if (remote.versionCode <= BuildConfig.VERSION_CODE) {
            reportMainStatus(mainStatus, "L'application est déjà à jour (${BuildConfig.VERSION_NAME}).")
            return false
        }
        val dir = File(appContext.filesDir, "apk").apply { mkdirs() }
        // Only the last path segment of the announced name is kept, so "builds/app-42.apk" becomes
        // filesDir/apk/app-42.apk.
        val file = File(dir, remote.fileName.substringAfterLast('/'))
        // A file left by an earlier run is reused only if both its length and its digest match;
        // the length test comes first, so a size mismatch never costs a full hash.
        val cached = file.isFile && file.length() == remote.size && withContext(Dispatchers.IO) { sha256(file) }.equals(remote.sha256, ignoreCase = true)
        // A cached file and a fresh download are checked against different space rules.
        val spaceOk = if (cached) hasSpaceForCachedInternalApkInstall(dir.usableSpace, remote.size)
        else hasSpaceForInternalApkDownload(dir.usableSpace, remote.size)
        if (!spaceOk) {
            reportMainStatus(mainStatus, "Espace de stockage insuffisant pour la mise à jour.")
            return false
        }
        if (!cached) {
            val used = withContext(Dispatchers.IO) {
                downloadFirst(ServerUpdateUrls.candidates(remote.url), file) { done, _ ->
                    reportMainStatus(mainStatus, serverUpdateDownloadStatus(done, remote.size))
                }
            }
            if (used == null) {
                reportMainStatus(mainStatus, "Téléchargement de la mise à jour impossible.")
                return false
            }
            // The downloaded bytes are hashed again, and a mismatching file is deleted so the next
            // run cannot take it as cached.
            if (!withContext(Dispatchers.IO) { sha256(file) }.equals(remote.sha256, ignoreCase = true)) {
                file.delete()
                reportMainStatus(mainStatus, "Fichier de mise à jour corrompu (SHA-256 différent) : supprimé.")
                return false
            }
        }
        val archive = archiveInfo(appContext, file)
        // archive is null when the file cannot be parsed, and both values are then passed as null.
        if (!serverUpdateArchiveAccepted(appContext.packageName, remote.versionCode, archive?.first, archive?.second)) {
            file.delete()
            reportMainStatus(mainStatus, "Fichier de mise à jour refusé : ce n'est pas la version annoncée.")
            return false
        }
        // This permission check comes after verification, so the user is sent to settings only for
        // an accepted file; that file stays on disk and is reused as cached on the relaunch.
        if (!ApkInstaller.canInstallUnknownApps(activityContext)) {
            reportMainStatus(mainStatus, "Autorise l’installation d’applications externes, puis relance la mise à jour.")
            moveToBackAndOpenUnknownAppsSettings(activityContext)
            return false
        }
        reportMainStatus(mainStatus, "Installation de la version ${prompt?.versionLabel ?: remote.versionName ?: remote.versionCode}…")
        withContext(Dispatchers.IO) { installApkFromFile(activityContext, file) }
        return true
    }

    /**
     * Returns the package name and version code read from the APK file, or null if the platform
     * call returns null or throws.
     */
    private fun archiveInfo(context: Context, file: File): Pair<String?, Long>? = runCatching {
        val info = if (Build.VERSION.SDK_INT >= 33) {
            context.packageManager.getPackageArchiveInfo(file.absolutePath, PackageManager.PackageInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION") context.packageManager.getPackageArchiveInfo(file.absolutePath, 0)
        }
        info?.let { it.packageName to it.longVersionCodeCompat() }
    }.getOrNull()

    /**
     * Reads the file in 64 KiB chunks and returns lowercase hex, two digits per byte; callers
     * compare it ignoring case.
     */
    private fun sha256(file: File): String {
        val md = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(64 * 1024)
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                md.update(buf, 0, n)
            }
        }
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
