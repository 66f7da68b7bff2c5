package com.callalor.tv.erictvinstaller.iptv

/**
 * Référence vers [platformKeyFromSelectionIndex] (index de ligne sidebar VOD → clé plateforme).
 */
internal val vodPlatformKeyFunction: (Int) -> String? = ::platformKeyFromSelectionIndex
