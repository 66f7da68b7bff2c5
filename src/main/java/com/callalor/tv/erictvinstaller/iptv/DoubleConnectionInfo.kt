package com.callalor.tv.erictvinstaller.iptv

/** Connexions actives / maximum. */
data class DoubleConnectionInfo(val activeCons: Int, val maxConnections: Int)
