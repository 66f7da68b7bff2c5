/*
 * Decides whether storage has room to download or install an internal APK, and downloads a file
 * from the first working URL of a list. The space checks share one rule: once the APK is on disk,
 * free space must stay at least its size plus a 64 MiB margin, and never below 192 MiB.
 * downloadFirst writes to a .part file and replaces the destination only after a complete read.
 */
package com.callalor.tv.erictvinstaller.net

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

const val INTERNAL_APK_INSTALLER_MARGIN_BYTES: Long = 64L * 1024L * 1024L

const val INTERNAL_APK_MIN_STAGING_RESERVE_BYTES: Long = 192L * 1024L * 1024L

/**
 * 100 MiB gives max(192, 164) = 192 MiB; 200 MiB gives 264 MiB; a null, zero or negative size
 * gives 192 MiB.
 */
fun minimumFreeBytesAfterInternalApkDownload(apkSizeBytes: Long?): Long {
    val cleanSize = apkSizeBytes?.takeIf { it > 0L } ?: return INTERNAL_APK_MIN_STAGING_RESERVE_BYTES
    val withInstallerMargin =
        if (cleanSize > Long.MAX_VALUE - INTERNAL_APK_INSTALLER_MARGIN_BYTES) {
            Long.MAX_VALUE
        } else {
            cleanSize + INTERNAL_APK_INSTALLER_MARGIN_BYTES
        }
    return maxOf(INTERNAL_APK_MIN_STAGING_RESERVE_BYTES, withInstallerMargin)
}

fun hasSpaceForInternalApkDownload(usableSpaceBytes: Long, apkSizeBytes: Long?): Boolean {
    if (usableSpaceBytes < 0L) return false
    val cleanSize = apkSizeBytes?.takeIf { it > 0L }
    if (cleanSize != null && usableSpaceBytes < cleanSize) return false

    val freeAfterDownload = cleanSize?.let { usableSpaceBytes - it } ?: usableSpaceBytes
    // With 400 MiB usable and a 100 MiB APK, 300 MiB remain against 192 MiB needed, so true; with
    // an unknown size nothing is subtracted.
    return freeAfterDownload >= minimumFreeBytesAfterInternalApkDownload(cleanSize)
}

fun hasSpaceForCachedInternalApkInstall(usableSpaceBytes: Long, apkSizeBytes: Long?): Boolean {
    if (usableSpaceBytes < 0L) return false
    // The APK is already on disk here, so its size is not subtracted.
    return usableSpaceBytes >= minimumFreeBytesAfterInternalApkDownload(apkSizeBytes)
}

/**
 * Downloads the first of [urls] that answers 200 into [dest] (through "<dest>.part", renamed at the
 * end); [onProgress] gets the bytes done and the total (-1 when unknown). Returns the URL used, or
 * null when none worked.
 */
fun downloadFirst(urls: List<String>, dest: File, onProgress: (Long, Long) -> Unit = { _, _ -> }): String? {
    dest.parentFile?.mkdirs()
    val part = File(dest.path + ".part")
    for (url in urls) {
        val ok = runCatching {
            val c = URL(url).openConnection() as HttpURLConnection
            c.connectTimeout = 10_000
            c.readTimeout = 20_000
            try {
                if (c.responseCode != 200) return@runCatching false
                val total = c.contentLengthLong
                var done = 0L
                c.inputStream.use { input ->
                    part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024)
                        while (true) {
                            val n = input.read(buf)
                            if (n < 0) break
                            out.write(buf, 0, n)
                            done += n
                            onProgress(done, total)
                        }
                    }
                }
                // An unknown length accepts whatever arrived; otherwise a short read fails this
                // URL.
                total < 0 || done == total
            } finally {
                c.disconnect()
            }
        }.getOrDefault(false)
        // Any exception counts as false; if the old file cannot be deleted or the rename fails,
        // the part is removed and the next URL is tried.
        if (ok && (!dest.exists() || dest.delete()) && part.renameTo(dest)) return url
        part.delete()
    }
    return null
}
