package com.callalor.tv.erictvinstaller.iptv

/** La carte d'une ligne d'abonnement ne fait rien au clic : la ligne « Mode voyage » porte l'action. */
internal object SubscriptionCardClick : () -> Unit {
    override fun invoke() = Unit
}
