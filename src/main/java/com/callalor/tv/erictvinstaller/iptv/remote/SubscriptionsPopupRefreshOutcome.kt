package com.callalor.tv.erictvinstaller.iptv.remote

/** Issue possible d'une garde au déclenchement d'une relecture du compte (popup Abonnements). */
enum class SubscriptionsPopupRefreshOutcome {
    /** On relit le compte serveur. */
    LAUNCH,

    /** Dernière relecture trop récente : on ne relance pas. */
    SKIP_RECENT,

    /** Le boîtier est occupé : on ne lance pas. */
    SKIP_BUSY,
}
