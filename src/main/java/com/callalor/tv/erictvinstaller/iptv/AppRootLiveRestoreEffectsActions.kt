package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.IptvDao

/**
 * Accès des effets de reprise du direct : le guide XMLTV (chargé depuis le disque) et le catalogue
 * Room où la chaîne reprise est relue.
 */
internal class AppRootLiveRestoreEffectsActions(
    val xmlEpgStore: XmlTvEpgStore,
    val catalogDao: IptvDao,
)
