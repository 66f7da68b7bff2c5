package com.callalor.tv.erictvinstaller.iptv.sync

/** Demande de refresh complet portée par un compteur série. */
private data class FullRefreshDemand(val pending: Boolean, val hardOverdue: Boolean, val hardDeadlineDelayMs: Long, val serial: Long)
