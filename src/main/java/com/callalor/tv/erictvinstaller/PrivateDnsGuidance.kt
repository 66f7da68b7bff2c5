package com.callalor.tv.erictvinstaller

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.widget.Toast

/**
 * Guide l'utilisateur quand le réglage « DNS privé » de l'appareil pointe vers un
 * hôte étranger : explique les étapes pour le remettre sur « Automatique » (ou
 * « Désactivé ») et ouvre l'écran de réglage le plus précis disponible.
 */
object PrivateDnsGuidance {
    const val TITLE = "Un réglage à faire une seule fois"

    /** Message d'introduction citant l'hôte à corriger. */
    fun intro(host: String): String =
        "Votre appareil utilise encore un ancien réglage de DNS ($host). " +
            "Pour profiter du nouveau DNS Nova Plus, plus fiable, " +
            "ce réglage doit être mis sur « Automatique » (ou « Désactivé »)."
    const val BUTTON = "Ouvrir le réglage"

    /** Titre du bloc d'étapes. */
    const val STEPS_TITLE = "C'est rapide, il suffit de suivre ces 3 étapes :"

    /** Étapes quand l'écran « DNS privé » peut être ouvert directement. */
    const val STEPS_DIRECT_SCREEN =
        "1.  Appuyez sur le bouton « Ouvrir le réglage » ci-dessous.\n" +
            "2.  Sur l'écran « DNS privé » (ou « Private DNS »), déplacez-vous sur " +
            "« Automatique » (ou « Automatic », ou encore « Désactivé ») avec les flèches " +
            "de la télécommande et appuyez sur OK.\n" +
            "3.  Appuyez sur la touche Retour, une ou deux fois, jusqu'à revenir ici. " +
            "C'est terminé : l'application fait le reste toute seule."

    /** Étapes quand seul l'écran réseau peut être ouvert. */
    const val STEPS_NETWORK_SCREEN =
        "1.  Appuyez sur le bouton « Ouvrir le réglage » ci-dessous : l'écran " +
            "« Réseau et Internet » s'ouvre.\n" +
            "2.  Descendez avec la flèche du bas jusqu'à la ligne « DNS privé » et " +
            "appuyez sur OK, puis choisissez « Automatique » (ou « Désactivé ») et " +
            "appuyez sur OK.\n" +
            "3.  Appuyez sur la touche Retour (deux fois) pour revenir ici. C'est " +
            "terminé : l'application fait le reste toute seule.\n\n" +
            "Si la ligne « DNS privé » n'existe pas sur votre appareil, écrivez-nous " +
            "dans le chat de l'application Nova Atelier : nous ferons le réglage " +
            "avec vous."

    /**
     * Explicit components of the TV settings app; absent elsewhere, so each is probed or tried in
     * turn.
     */
    private const val TV_SETTINGS_PACKAGE = "com.android.tv.settings"
    private const val DIRECT_SCREEN_CLASS =
        "com.android.tv.settings.connectivity.EditPrivateDnsSettingsActivity"
    private const val NETWORK_SCREEN_CLASS =
        "com.android.tv.settings.connectivity.NetworkActivity"
    private const val ACTION_PRIVATE_DNS_SETTINGS = "android.settings.PRIVATE_DNS_SETTINGS"

    private fun directScreen() = ComponentName(TV_SETTINGS_PACKAGE, DIRECT_SCREEN_CLASS)
    private fun networkScreen() = ComponentName(TV_SETTINGS_PACKAGE, NETWORK_SCREEN_CLASS)

    fun hostToFix(mode: String?, specifier: String?, ourDotHost: String?): String? {
        // Nothing to fix unless this check passes, whatever the specifier holds.
        if (!DnsRegistry.strictForeignPrivateDns(mode, specifier, ourDotHost)) return null
        // Trailing dots are stripped, so "host." shows as "host"; a blank specifier gives null.
        return specifier?.trim()?.trimEnd('.')?.takeIf { it.isNotEmpty() }
    }

    /** L'hôte étranger à corriger, null si aucun réglage bloquant. */
    fun pendingHost(context: Context): String? = runCatching {
        val resolver = context.contentResolver
        // Each read is caught separately, so one failing key becomes null instead of dropping
        // both.
        val mode = runCatching {
            android.provider.Settings.Global.getString(resolver, "private_dns_mode")
        }.getOrNull()
        val specifier = runCatching {
            android.provider.Settings.Global.getString(resolver, "private_dns_specifier")
        }.getOrNull()
        hostToFix(mode, specifier, DnsProvider.ERICMAX.dotHost)
    }.getOrNull()

    /** Vrai si l'écran « DNS privé » peut être ouvert directement sur cet appareil. */
    fun directScreenAvailable(context: Context): Boolean = runCatching {
        val pm = context.packageManager
        val primaryResolves = pm.resolveActivity(
            Intent().setComponent(directScreen()),
            0,
        ) != null
        // Counts as direct if either the explicit TV component or the Private DNS action resolves,
        // matching the first two attempts opened.
        primaryResolves ||
            pm.resolveActivity(
                Intent(ACTION_PRIVATE_DNS_SETTINGS),
                0,
            ) != null
    }.getOrDefault(false)

    /** Les étapes adaptées à l'écran que le bouton pourra ouvrir. */
    fun steps(context: Context): String =
        if (directScreenAvailable(context)) STEPS_DIRECT_SCREEN else STEPS_NETWORK_SCREEN

    /** Ouvre l'écran le plus précis disponible : DNS privé, puis écran réseau, puis
     *  réglages sans fil et enfin réglages généraux ; un toast si rien ne s'ouvre. */
    fun openSettingsDirect(context: Context) {
        // Ordered from most precise to most general; the step texts assume the first two land on
        // the Private DNS screen.
        val attempts = listOf(
            Intent().setComponent(directScreen()),
            Intent("android.settings.PRIVATE_DNS_SETTINGS"),
            Intent().setComponent(networkScreen()),
            Intent(Settings.ACTION_WIRELESS_SETTINGS),
            Intent("android.settings.SETTINGS"),
        )
        for (intent in attempts) {
            // Required when context is not an activity, since starting from it otherwise fails.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // startActivity throws when nothing resolves the intent; any failure moves on to the
            // next candidate.
            if (runCatching { context.startActivity(intent) }.isSuccess) return
        }
        // Reached only after every attempt threw.
        Toast.makeText(context, "Impossible d'ouvrir les réglages de l'appareil", Toast.LENGTH_LONG).show()
    }
}
