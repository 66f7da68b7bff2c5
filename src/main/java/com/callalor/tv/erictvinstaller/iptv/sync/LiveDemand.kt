package com.callalor.tv.erictvinstaller.iptv.sync

/** Demande Live portée par un compteur série. */
private data class LiveDemand(val pending: Boolean, val serial: Long)
