/*
 * Two-valued enum separating the movie and series cases.
 */
package com.callalor.tv.erictvinstaller.iptv

internal enum class StartupDiagnosticMedia { MOVIE, SERIES }
