package com.callalor.tv.erictvinstaller.iptv

/**
 * Intention d'une requête de bascule du lecteur live partagé : [RECOVERY] ou [RETURN_TO_LIVE].
 */
enum class SharedLiveSwapPolicy { RECOVERY, RETURN_TO_LIVE }
