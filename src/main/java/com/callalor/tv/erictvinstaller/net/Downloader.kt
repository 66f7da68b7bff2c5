package com.callalor.tv.erictvinstaller.net

const val INTERNAL_APK_INSTALLER_MARGIN_BYTES: Long = 64L * 1024L * 1024L

const val INTERNAL_APK_MIN_STAGING_RESERVE_BYTES: Long = 192L * 1024L * 1024L

/**
 * Required free space after download is the size plus 64 MiB, at least 192 MiB. A 300 MiB APK
 * needs 364 MiB, a 100 MiB one 192 MiB. A null or non-positive size needs 192 MiB.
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
    // Rejecting here keeps the subtraction below from going negative.
    if (cleanSize != null && usableSpaceBytes < cleanSize) return false

    val freeAfterDownload = cleanSize?.let { usableSpaceBytes - it } ?: usableSpaceBytes
    return freeAfterDownload >= minimumFreeBytesAfterInternalApkDownload(cleanSize)
}

fun hasSpaceForCachedInternalApkInstall(usableSpaceBytes: Long, apkSizeBytes: Long?): Boolean {
    if (usableSpaceBytes < 0L) return false
    // Nothing is subtracted, since the cached APK already occupies its space.
    return usableSpaceBytes >= minimumFreeBytesAfterInternalApkDownload(apkSizeBytes)
}
