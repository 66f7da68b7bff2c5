@file:JvmName("ServerUpdateInstallerKt")

package com.callalor.tv.erictvinstaller

/** Accepts an archive only if its package and version code match the expected ones. */
fun serverUpdateArchiveAccepted(
    expectedPackage: String,
    expectedVersionCode: Long,
    archivePackage: String?,
    archiveVersionCode: Long?,
): Boolean =
    expectedPackage.trim().isNotEmpty() &&
        archivePackage?.trim() == expectedPackage.trim() &&
        expectedVersionCode > 0L &&
        archiveVersionCode == expectedVersionCode

/** True when the item announces a size, a version code, a SHA-256 and the expected package. */
fun serverUpdateItemVerifiable(
    size: Long,
    versionCode: Long,
    sha256: String?,
    itemPackage: String?,
    expectedPackage: String,
): Boolean =
    size > 0L &&
        versionCode > 0L &&
        !sha256.isNullOrBlank() &&
        expectedPackage.isNotBlank() &&
        itemPackage == expectedPackage

/** Live user-facing status shown while the app downloads its remote update archive. */
fun serverUpdateDownloadStatus(doneBytes: Long, totalBytes: Long): String =
    if (totalBytes > 0L && doneBytes >= 0L) {
        // Example: 512 of 2,048 bytes shows 25 %, and a count past the total is clamped to 100 %.
        // A zero or negative total, or a negative done count, shows no percentage.
        val pct = (doneBytes * 100L / totalBytes).coerceIn(0L, 100L)
        "Téléchargement de la mise à jour… $pct %"
    } else {
        "Téléchargement de la mise à jour…"
    }
