package com.callalor.tv.erictvinstaller

/**
 * Drapeaux de la variante de publication Android TV.
 */
object TvBuild {

    /** Garde du flavor dédié au Play Store. */
    const val PLAY_STORE: Boolean = false

    /** Règles de publication Play actives pour cette variante. */
    const val PLAY_RULES: Boolean = true

    /** Saisie manuelle d'une ligne Xtream. */
    const val MANUAL_XTREAM_ENTRY: Boolean = false

    /** Adresse de la politique de confidentialité. */
    const val PRIVACY_POLICY_URL: String = "https://vendor.example/app/politique-confidentialite.html"

    // Adresses connues de la playlist de démonstration ; la correspondance est stricte.
    private val DEMO_SERVERS = setOf(
        "https://vendor-eu.example/app-demo",
    )

    /** La playlist configurée est-elle la démonstration ? */
    fun isDemoServer(server: String?): Boolean =
        server?.trim()?.trimEnd('/')?.lowercase() in DEMO_SERVERS

    /** Vrai seulement si la liste est non vide et ne contient que des serveurs de démonstration. */
    fun allPlaylistsAreDemo(servers: List<String>): Boolean =
        servers.isNotEmpty() && servers.all { isDemoServer(it) }

    /** Restriction à la démonstration, active uniquement pour une compilation Play Store. */
    fun playDemoOnly(
        servers: List<String>,
        playStore: Boolean = PLAY_STORE,
    ): Boolean = playStore && allPlaylistsAreDemo(servers)
}
