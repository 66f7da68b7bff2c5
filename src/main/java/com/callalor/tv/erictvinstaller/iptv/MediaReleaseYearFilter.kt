/*
 * Holds the current release-year filter for VOD and series in volatile fields that any thread can
 * read. set validates through mediaReleaseYearOf, and other content types are ignored and always
 * read as null.
 */
package com.callalor.tv.erictvinstaller.iptv

object MediaReleaseYearFilter {
    @Volatile
    private var vodYear: String? = null

    @Volatile
    private var seriesYear: String? = null

    fun current(type: ContentType): String? = when (type) {
        ContentType.VOD -> vodYear
        ContentType.SERIES -> seriesYear
        else -> null
    }

    fun set(type: ContentType, year: String?) {
        val trimmed = year?.let(::mediaReleaseYearOf)
        when (type) {
            ContentType.VOD -> vodYear = trimmed
            ContentType.SERIES -> seriesYear = trimmed
            else -> Unit
        }
    }
}
