/*
 * Picks the message shown when no account is available, depending on whether the subscription is
 * managed remotely.
 */
package com.callalor.tv.erictvinstaller.iptv

fun appRootMissingAccountMessage(
    remoteManaged: Boolean,
    remoteMessage: String
): String {
    return if (remoteManaged) {
        // A blank remote message falls back to the fixed text.
        remoteMessage.ifBlank { "Compte indisponible. Vérifie l'abonnement synchronisé à distance." }
    } else {
        "Configure d'abord serveur / identifiant / mot de passe."
    }
}
