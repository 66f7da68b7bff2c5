package com.callalor.tv.erictvinstaller

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import org.json.JSONArray
import org.json.JSONObject

/**
 * Registre de fournisseurs DNS, mis en cache dans les préférences de l'installeur
 * (stockage credential-encrypted et device-protected).
 *
 * Les résolveurs hardcodés (DnsProvider) restent le filet de secours.
 */
object DnsRegistry {

    const val KEY_DNS_REGISTRY_JSON = "dns_registry_json"
    const val KEY_DNS_REGISTRY_VERSION = "dns_registry_version"

    /** Identifiant de fournisseur signifiant « DNS désactivé ». */
    const val PROVIDER_OFF = "__off__"

    // --- Accès prefs (device-protected doublé) --------------------------------

    private fun installerPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)

    private fun dpInstallerPrefs(context: Context): SharedPreferences? =
        runCatching {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                context.createDeviceProtectedStorageContext()
                    .getSharedPreferences("erictv_installer", Context.MODE_PRIVATE)
            } else null
        }.getOrNull()

    /** Registre effectif : le store de version la plus haute d'abord, premier JSON lisible. */
    private fun readRegistryJson(context: Context): JSONObject? {
        val prefs = installerPrefs(context)
        val dpPrefs = dpInstallerPrefs(context)
        val ceV = prefs.getInt(KEY_DNS_REGISTRY_VERSION, 0)
        val dpV = dpPrefs?.getInt(KEY_DNS_REGISTRY_VERSION, 0) ?: 0
        val order = if (dpPrefs != null && dpV > ceV) {
            listOf(dpPrefs, prefs)
        } else {
            listOfNotNull(prefs, dpPrefs)
        }
        for (p in order) {
            val raw = p.getString(KEY_DNS_REGISTRY_JSON, null) ?: continue
            return runCatching { JSONObject(raw) }.getOrNull() ?: continue
        }
        return null
    }

    fun currentRegistryVersion(context: Context): Int =
        maxOf(
            installerPrefs(context).getInt(KEY_DNS_REGISTRY_VERSION, 0),
            dpInstallerPrefs(context)?.getInt(KEY_DNS_REGISTRY_VERSION, 0) ?: 0
        )

    /**
     * Vrai si [registry] doit remplacer le cache. Évalué sur les préférences
     * brutes des deux stores, pas sur la vue fusionnée de readRegistryJson.
     *
     * - version supérieure au maximum stocké -> TRUE ; inférieure -> FALSE ;
     * - version égale : FALSE si un store de cette version porte un JSON
     *   différent, ou si aucun ne porte déjà ce JSON ; sinon TRUE seulement
     *   s'il reste un store à réaligner (version inférieure ou JSON absent).
     *
     * Lit les préférences de façon synchrone : ne pas appeler depuis le thread UI.
     */
    fun isCandidateNewer(context: Context, registry: JSONObject): Boolean {
        val cand = registry.optInt("version", 0)
        if (cand <= 0) return false
        val ceP = installerPrefs(context)
        val dpP = dpInstallerPrefs(context)
        val ceV = ceP.getInt(KEY_DNS_REGISTRY_VERSION, 0)
        if (dpP == null) return cand > ceV
        val dpV = dpP.getInt(KEY_DNS_REGISTRY_VERSION, 0)
        val best = maxOf(ceV, dpV)
        if (cand > best) return true
        if (cand < best) return false
        val cur = registry.toString()
        val resolvable = listOf(ceP to ceV, dpP to dpV)
            .filter { it.second == cand }
            .map { it.first.getString(KEY_DNS_REGISTRY_JSON, null) }
            .mapNotNull { it }
        if (resolvable.any { it != cur }) return false
        // Aucun store de cette version ne porte déjà ce JSON -> rien à réaligner
        if (resolvable.none { it == cur }) return false
        return listOf(ceP to ceV, dpP to dpV).any { (p, v) ->
            !(v >= cand && (v != cand || p.getString(KEY_DNS_REGISTRY_JSON, null) == cur))
        }
    }

    private fun entryFor(context: Context, id: String): JSONObject? =
        readRegistryJson(context)?.optJSONObject("providers")?.optJSONObject(id)

    private fun stringList(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        val out = ArrayList<String>(arr.length())
        for (i in 0 until arr.length()) {
            val s = arr.optString(i, "").trim()
            if (s.isNotEmpty()) out.add(s)
        }
        return out
    }

    // --- Résolution -------------------------------------------------------------
    // Ordre : contenu du registre (provider connu + renseigné) d'abord,
    // résolveur hardcodé ensuite.

    /** DNS v4 : registre (liste non vide) > hardcodé > vide. */
    fun resolveV4(context: Context, id: String?): List<String> {
        val p = id?.trim().orEmpty()
        if (p.isEmpty() || p == PROVIDER_OFF) return emptyList()
        val list = stringList(entryFor(context, p)?.optJSONArray(""))
        if (list.isNotEmpty()) return list
        return DnsProvider.values().firstOrNull { it.id == p }?.v4Servers ?: emptyList()
    }

    /** Endpoint DoT : hôte et port. */
    data class DotTarget(val host: String, val port: Int)

    // --- Résolution contrainte sur un registre CANDIDAT --------------------------

    fun resolveCandidateDot(context: Context, id: String?, reg: JSONObject?): DotTarget? {
        if (reg == null) return resolveDot(context, id)
        val p = id?.trim().orEmpty()
        if (p.isEmpty() || p == PROVIDER_OFF) return null
        reg.optJSONObject("providers")?.optJSONObject(p)?.let { e ->
            val host = e.optString("dot_host")?.trim()?.takeIf { it.isNotEmpty() }
            if (host != null) {
                val port = e.optInt("dot_port", 853).let { if (it in 1..65535) it else 853 }
                return DotTarget(host, port)
            }
        }
        val dp = DnsProvider.values().firstOrNull { it.id == p } ?: return null
        return dp.dotHost?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { DotTarget(it, dp.dotPort) }
    }

    fun resolveDot(context: Context, id: String?): DotTarget? {
        val p = id?.trim().orEmpty()
        if (p.isEmpty()) return null
        if (p == PROVIDER_OFF) return null // DNS désactivé : aucun DoT
        entryFor(context, p)?.let { e ->
            val host = e.optString("dot_host")?.trim()?.takeIf { it.isNotEmpty() }
            if (host != null) {
                val port = e.optInt("dot_port", 853).let { if (it in 1..65535) it else 853 }
                return DotTarget(host, port)
            }
        }
        val dp = DnsProvider.values().firstOrNull { it.id == p } ?: return null
        return dp.dotHost?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { DotTarget(it, dp.dotPort) }
    }

    /** DNS v4 du candidat : entrée du registre > hardcodé (si id absent) > vide. */
    fun resolveCandidateV4(context: Context, id: String?, reg: JSONObject?): List<String> {
        if (reg == null) return resolveV4(context, id)
        val p = id?.trim().orEmpty()
        if (p.isEmpty() || p == PROVIDER_OFF) return emptyList()
        val providers = reg.optJSONObject("providers") ?: return emptyList()
        val arr = providers.optJSONObject(p)?.optJSONArray("")
            ?: if (providers.has(p)) return emptyList()
            else return DnsProvider.values().firstOrNull { it.id == p }?.v4Servers
                ?: emptyList()
        // Entrée malformée, doublons ou littéral non IPv4 -> liste vide
        val list = stringList(arr)
        if (list.isEmpty() || list.size != arr.length() ||
            list.distinct().size != list.size ||
            !list.all(::isIpv4Literal)
        ) return emptyList()
        return list
    }

    /** Vrai si le Private DNS est en mode hostname ("hostname" ou "2") avec un
     *  spécifieur non vide différent de notre hôte DoT. */
    fun strictForeignPrivateDns(mode: String?, specifier: String?, ourDotHost: String?): Boolean {
        val m = mode?.trim()?.lowercase() ?: return false
        val isHostname = m == "hostname" || m == "2"
        if (!isHostname) return false
        val s = specifier?.trim()?.trimEnd(*charArrayOf())?.lowercase().orEmpty()
        if (s.isEmpty()) return false // spécifieur absent => pas de mode strict étranger
        return s != (ourDotHost?.trim()?.trimEnd(*charArrayOf())?.lowercase().orEmpty())
    }

    /**
     * Entrées v4 de tous les fournisseurs du candidat ; null si un identifiant
     * est vide, n'est pas un objet, ou ne se résout pas en v4.
     */
    fun candidateV4Entries(context: Context, reg: JSONObject): Map<String, List<String>>? {
        val providers = reg.optJSONObject("providers") ?: return null
        val entries = LinkedHashMap<String, List<String>>()
        val ids = providers.keys()
        while (ids.hasNext()) {
            val id = (ids.next() as String).trim()
            if (id.isEmpty() || providers.optJSONObject(id) == null) return null
            val list = resolveCandidateV4(context, id, reg)
            if (list.isEmpty()) return null
            entries[id] = list
        }
        return entries
    }

    private fun isIpv4Literal(s: String): Boolean {
        val parts = s.split('.')
        return parts.size == 4 && parts.all { p ->
            p.isNotEmpty() && p.length <= 3 && p.all(Char::isDigit) &&
                (p.toIntOrNull() ?: -1) in 0..255
        }
    }

    /** DNS v6 du candidat : entrée du registre > vide. */
    fun resolveCandidateV6(context: Context, id: String?, reg: JSONObject?): List<String> {
        if (reg == null) return resolveV6(context, id)
        val p = id?.trim().orEmpty()
        if (p.isEmpty() || p == PROVIDER_OFF) return emptyList()
        val providers = reg.optJSONObject("providers") ?: return emptyList()
        val arr = providers.optJSONObject(p)?.optJSONArray("") ?: return emptyList()
        // Une valeur sans ':' n'est pas une adresse v6 -> liste vide
        val list = stringList(arr)
        if (list.any { !it.contains(':') }) return emptyList()
        return if (list.distinct().size == list.size) list else emptyList()
    }

    /** DNS v6 : registre (liste non vide) > hardcodé > vide. */
    fun resolveV6(context: Context, id: String?): List<String> {
        val p = id?.trim().orEmpty()
        if (p.isEmpty() || p == PROVIDER_OFF) return emptyList()
        val list = stringList(entryFor(context, p)?.optJSONArray(""))
        if (list.isNotEmpty()) return list
        return DnsProvider.values().firstOrNull { it.id == p }?.v6Servers ?: emptyList()
    }

    // --- Libellés ---------------------------------------------------------------

    /** Nom affichable : registre > hardcodé > identifiant brut. */
    fun displayName(context: Context, id: String?): String {
        val p = id?.trim().orEmpty()
        if (p.isEmpty()) return DnsProvider.ERICMAX.shortName
        if (p == PROVIDER_OFF) return "DNS désactivé"
        entryFor(context, p)?.optString("name")?.trim()?.takeIf { it.isNotEmpty() }
            ?.let { return it }
        return DnsProvider.values().firstOrNull { it.id == p }?.shortName ?: p
    }

    /** Vrai si l'identifiant se résout en au moins un serveur v4. */
    fun isResolvable(context: Context, id: String?): Boolean {
        val p = id?.trim().orEmpty()
        if (p.isEmpty()) return false
        return resolveV4(context, p).isNotEmpty()
    }

    // --- Persistance du registre -------------------------------------------------

    /** Vérifie la version, puis commit sur les deux stores. */
    fun storeRegistryIfNewer(context: Context, registry: JSONObject): Boolean {
        val version = registry.optInt("version", 0)
        if (version <= 0) return false

        val serialized = registry.toString()
        val ceP = installerPrefs(context)
        val dpP = dpInstallerPrefs(context)
        val ceV = ceP.getInt(KEY_DNS_REGISTRY_VERSION, 0)
        val dpV = dpP?.getInt(KEY_DNS_REGISTRY_VERSION, 0) ?: 0
        val best = maxOf(ceV, dpV)
        if (version < best) return false // anti-downgrade
        if (version == best) {
            val values = listOfNotNull(
                ceP to ceV,
                dpP?.let { it to dpV }
            )
                .filter { (_, storedVersion) -> storedVersion == version }
                .map { (prefs, _) -> prefs.getString(KEY_DNS_REGISTRY_JSON, null) }
            // Même version : ne persister que si ce JSON exact est déjà déposé.
            if (values.any { it != null && it != serialized }) return false
            if (values.none { it == serialized }) return false
        }
        fun write(prefs: SharedPreferences?): Boolean {
            prefs ?: return true
            val storedVersion = prefs.getInt(KEY_DNS_REGISTRY_VERSION, 0)
            val storedJson = prefs.getString(KEY_DNS_REGISTRY_JSON, null)
            return when {
                storedVersion == version && storedJson == serialized ->
                    true
                storedVersion > version ||
                    (
                        storedVersion == version &&
                            storedJson != null &&
                            storedJson != serialized
                        ) ->
                    false
                else ->
                    runCatching {
                        prefs.edit()
                            .putString(KEY_DNS_REGISTRY_JSON, serialized)
                            .putInt(KEY_DNS_REGISTRY_VERSION, version)
                            .commit()
                    }.getOrDefault(false)
            }
        }
        val ceWritten = write(ceP)
        val dpWritten = write(dpP)

        // Succès seulement si les deux stores sont à jour.
        return ceWritten && dpWritten
    }
}
