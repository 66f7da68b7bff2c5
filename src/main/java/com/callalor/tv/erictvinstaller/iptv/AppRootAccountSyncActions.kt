package com.callalor.tv.erictvinstaller.iptv

/** Compte et guide XMLTV de l'abonnement actif : message de compte manquant, magasin EPG partagé. */
internal class AppRootAccountSyncActions(
    private val serverState: AppRootServerState,
    val xmlEpgStore: XmlTvEpgStore,
) {
    fun missingAccountMessage(): String =
        appRootMissingAccountMessage(serverState.remoteManaged, serverState.remoteMessage)
}
