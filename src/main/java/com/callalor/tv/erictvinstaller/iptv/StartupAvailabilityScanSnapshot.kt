/*
 * Mutable scan state holding a catalogue stamp pair, an initial-scan flag, and insertion-ordered
 * candidate page progress keyed by integer.
 */
package com.callalor.tv.erictvinstaller.iptv

private class StartupAvailabilityScanSnapshot {
    var catalogStamp: Pair<Long, Long>? = null
    var initialScanDone: Boolean = false
    val candidatePages = LinkedHashMap<Int, StartupCandidatePageProgress>()
}
