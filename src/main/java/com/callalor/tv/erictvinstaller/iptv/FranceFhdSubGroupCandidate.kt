/*
 * Pairs a sub-group name with the stream ids gathered for it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class FranceFhdSubGroupCandidate(
    val name: String,
    val streamIds: List<Int>,
)
