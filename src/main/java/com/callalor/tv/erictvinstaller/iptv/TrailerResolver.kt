package com.callalor.tv.erictvinstaller.iptv

/**
 * User-facing French text saying the trailer is unavailable for now.
 */
const val TRAILER_UNAVAILABLE_MESSAGE = "Bande-annonce indisponible pour le moment"
