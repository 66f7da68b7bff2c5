package com.callalor.tv.erictvinstaller.iptv

import kotlin.math.abs

internal object StartupAvailabilityIdentityPolicy {
    const val CACHE_VERSION = 8

    fun isConfirmed(
        expectedTmdbId: Int,
        expectedYear: Int?,
        catalogueYear: Int?,
        confirmedTmdbId: Int? = null
    ): Boolean {
        // A positive confirmation for a different id rejects outright, before any year check.
        if (confirmedTmdbId != null && confirmedTmdbId > 0 && confirmedTmdbId != expectedTmdbId) return false
        // Years more than one apart reject. For example, 2019 against 2021 fails, while 2019
        // against 2020 passes this step.
        if (expectedYear != null && catalogueYear != null && abs(expectedYear - catalogueYear) > 1) return false
        if (confirmedTmdbId != null && confirmedTmdbId > 0 && expectedTmdbId > 0) return true
        // Without a confirmation, only an exact year match confirms. A one-year gap passes the
        // check above but still returns false here.
        return expectedYear != null && catalogueYear == expectedYear
    }

    // Publication liée à son scan : même portée de scan et même révision de
    // cache valide.
    fun canPublish(
        scanScope: String?,
        currentScope: String?,
        scanRevision: Long,
        currentRevision: Long
    ): Boolean =
        scanScope == currentScope && cacheMatchesRevision(scanRevision, currentRevision)

    // Une révision nulle ou négative n'est jamais considérée comme valide.
    fun cacheMatchesRevision(entryRevision: Long, currentRevision: Long): Boolean =
        currentRevision > 0L && entryRevision == currentRevision
}
