/*
 * Holds one work's id, media type and vote count, which defaults to zero.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PersonKnownWork(
    val id: Int,
    val mediaType: String,
    val voteCount: Int = 0
)
