/*
 * Holds one stream id paired with a tmdbId that may be null.
 */
package com.callalor.tv.erictvinstaller.iptv.db

/**
 * Being a data class, mappings with equal fields compare equal.
 */
data class TmdbStreamMapping(val tmdbId: Int?, val streamId: Int)
