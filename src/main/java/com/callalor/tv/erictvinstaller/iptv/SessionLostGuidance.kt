/*
 * Holds fixed French strings for a prompt telling the user that an idle device's account link has
 * expired: a title, an explanation, two numbered steps, and labels for a reconnect button and a
 * postpone button.
 */
package com.callalor.tv.erictvinstaller.iptv

object SessionLostGuidance {
    const val TITLE = "Votre compte doit être reconnecté"
    const val INTRO = "Cet appareil n'a pas été utilisé pendant longtemps : sa connexion " +
        "au compte Lumo Plus a expiré. La télévision fonctionne, mais les mises à jour de " +
        "votre abonnement n'arrivent plus."
    const val STEPS = "1.  Appuyez sur « Reconnecter mon compte ».\n" +
        "2.  Saisissez votre email (ou téléphone) et votre mot de passe Lumo Plus, puis validez.\n" +
        "C'est terminé : l'application se remet à jour toute seule."
    const val BUTTON = "Reconnecter mon compte"
    const val LATER = "Plus tard"
}
