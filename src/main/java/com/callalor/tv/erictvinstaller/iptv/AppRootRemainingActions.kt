/*
 * Passes the France FHD streams to the supplied detector and returns its sub-group candidates
 * unchanged.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun franceFhdCandidates(
    detectFranceFhdSubGroups: (List<XtreamStream>) -> List<FranceFhdSubGroupCandidate>,
    fhdStreams: List<XtreamStream>
): List<FranceFhdSubGroupCandidate> = detectFranceFhdSubGroups(fhdStreams)
