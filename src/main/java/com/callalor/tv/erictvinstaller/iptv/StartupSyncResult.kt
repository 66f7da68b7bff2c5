/*
 * Holds the outcome of a startup sync as optional error messages, where a null field means that
 * stage raised no error.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartupSyncResult(
    val fatalError: String? = null,
    val vodError: String? = null,
    val seriesError: String? = null,
) {
    val isFullSuccess: Boolean
        get() = fatalError == null && vodError == null && seriesError == null

    val isFatal: Boolean get() = fatalError != null

    /**
     * A fatal error suppresses partial status, so exactly one of the three flags is true for any
     * instance.
     */
    val hasPartialErrors: Boolean
        get() = !isFatal && (vodError != null || seriesError != null)
}
