package com.callalor.tv.erictvinstaller.iptv

import java.io.BufferedReader

/** Résultat de la lecture d'une liste M3U, triée en direct, films et séries. */
internal data class M3uParseResult(val parsed: ParsedAll)

private val M3U_ATTRIBUTE = Regex("""([A-Za-z0-9-]+)="([^"]*)"""")

/**
 * Lit une liste M3U ligne par ligne : chaque adresse prend le nom, le groupe (group-title), le logo
 * (tvg-logo) et l'id EPG (tvg-id) de la ligne #EXTINF qui la précède. Les adresses /movie/ vont aux
 * films, /series/ aux séries, le reste au direct.
 */
internal fun parseM3uBufferedSafe(reader: BufferedReader): M3uParseResult {
    val live = LinkedHashMap<String, MutableList<Channel>>()
    val vod = LinkedHashMap<String, MutableList<IptvItem>>()
    val series = LinkedHashMap<String, MutableList<IptvItem>>()
    var info: String? = null
    reader.lineSequence().forEach { raw ->
        val line = raw.trim()
        when {
            line.startsWith("#EXTINF", ignoreCase = true) -> info = line
            line.isEmpty() || line.startsWith("#") -> Unit
            else -> {
                val extinf = info
                info = null
                val attrs = extinf?.let { M3U_ATTRIBUTE.findAll(it).associate { m -> m.groupValues[1].lowercase() to m.groupValues[2] } }.orEmpty()
                // The title follows the first comma after the last attribute, so a comma inside it stays.
                val name = extinf?.let { e ->
                    val afterAttributes = M3U_ATTRIBUTE.findAll(e).lastOrNull()?.range?.last?.plus(1) ?: 0
                    e.substring(e.indexOf(',', afterAttributes) + 1)
                }?.trim().orEmpty().ifEmpty { line }
                val group = attrs["group-title"]?.trim()?.takeIf { it.isNotEmpty() } ?: "Autres"
                val logo = attrs["tvg-logo"]?.takeIf { it.isNotBlank() }
                when {
                    "/movie/" in line -> vod.getOrPut(group) { mutableListOf() } += IptvItem(name, line, logo, group)
                    "/series/" in line -> series.getOrPut(group) { mutableListOf() } += IptvItem(name, line, logo, group)
                    else -> live.getOrPut(group) { mutableListOf() } += Channel(name, line, logo, group, attrs["tvg-id"]?.takeIf { it.isNotBlank() })
                }
            }
        }
    }
    return M3uParseResult(ParsedAll(live, vod, series))
}

/** Message affiché pour une réponse HTTP en erreur du serveur de la liste. */
internal fun iptvHttpErrorMessage(code: Int): String = when (code) {
    401, 403 -> "Accès refusé par le serveur (HTTP $code). Vérifie l'adresse et les identifiants."
    404 -> "Liste introuvable sur le serveur (HTTP 404). Vérifie l'adresse."
    429 -> "Le serveur limite les connexions (HTTP 429). Réessaie dans quelques instants."
    in 500..599 -> "Le serveur est indisponible (HTTP $code). Réessaie plus tard."
    else -> "Le serveur a refusé la liste (HTTP $code)."
}

/** Message affiché quand la liste n'a pas pu être téléchargée. */
internal fun iptvNetworkErrorMessage(detail: String): String = "Connexion au serveur impossible : $detail"
