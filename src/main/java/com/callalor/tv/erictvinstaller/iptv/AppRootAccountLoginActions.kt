package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshSignal
import com.callalor.tv.erictvinstaller.iptv.remote.RemoteConfigPrefs
import org.json.JSONArray

/**
 * Connexion au compte depuis le portail (`onApplyAccountLogin`) : appel du proxy de compte
 * ([applyAccountLoginResult]), puis le jeton et l'identifiant client sont gardés (le serveur de
 * compte les lit), et les abonnements du compte enregistrés : la liste du compte remplace la liste
 * locale quand elle fait foi, sinon elle s'y ajoute (même id remplacé). Renvoie null en cas de
 * succès, sinon le texte d'erreur.
 */
internal class AppRootAccountLoginActions(
    private val profilePlaylistActions: AppRootProfilePlaylistActions,
    private val accountState: AppRootAccountState,
    private val reloadConfigSnapshot: () -> Unit,
) {
    suspend fun applyAccountLogin(email: String, password: String): String? {
        val prefs = profilePlaylistActions.prefs
        val proxyUrl = prefs.getString("account_proxy_url", null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_ACCOUNT_PROXY_URL
        val payload = applyAccountLoginResult(proxyUrl, email.trim(), password, profilePlaylistActions)
            .getOrElse { return normalizeAccountLoginError(it.message) }
        val token = payload.token?.trim().orEmpty()
        if (token.isBlank()) return "Identifiants incorrects."
        saveAccount(payload, token)
        accountState.token = token
        accountState.email = payload.email.ifBlank { email.trim() }
        accountState.password = ""
        accountState.rememberedEmails = (listOf(accountState.email) + accountState.rememberedEmails).distinct()
        // La synchronisation d'arrière-plan attend l'abonnement choisi : le changement d'abonnement la relance.
        PostLoginPickGate.deferBackgroundSync = true
        reloadConfigSnapshot()
        return null
    }

    /**
     * « Actualiser depuis le compte » : relit le compte déjà connecté par le proxy (son jeton au lieu
     * du mot de passe) et enregistre ses abonnements comme à la connexion. Renvoie le message montré.
     */
    suspend fun refreshSubscriptions(): String {
        val prefs = profilePlaylistActions.prefs
        val current = prefs.getString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, null)?.trim().orEmpty()
        if (current.isBlank()) return "Connectez d'abord votre compte sur cet appareil."
        val proxyUrl = prefs.getString("account_proxy_url", null)?.trim()?.takeIf { it.isNotBlank() } ?: DEFAULT_ACCOUNT_PROXY_URL
        val userAgent = profilePlaylistActions.serverState.userAgent.trim().ifBlank { "EricTV/1.0 (AndroidTV)" }
        val payload = loginAccountThroughProxy(proxyUrl, "", "", ensureRemoteDeviceId(prefs), userAgent, current)
            .getOrElse { return normalizeAccountLoginError(it.message) }
        val token = payload.token?.trim().orEmpty().ifBlank { current }
        saveAccount(payload, token)
        accountState.token = token
        reloadConfigSnapshot()
        AccountRefreshSignal.markPullSucceeded()
        return "Abonnements actualisés depuis le compte (${payload.subscriptions.size})."
    }

    private fun saveAccount(payload: AccountLoginPayload, token: String) {
        val prefs = profilePlaylistActions.prefs
        val fromAccount = payload.subscriptions.map { it.sourceJson }
        val accountIds = payload.subscriptions.map { it.playlist.id }.toSet()
        val saved = runCatching { JSONArray(prefs.getString("xtream_profiles_json", null) ?: "[]") }.getOrDefault(JSONArray())
        val kept = if (payload.subscriptionsAuthoritative) emptyList() else
            (0 until saved.length()).mapNotNull { saved.optJSONObject(it) }.filter { it.optString("id").trim() !in accountIds }
        prefs.edit()
            .putString("xtream_profiles_json", JSONArray(kept + fromAccount).toString())
            .putString(RemoteConfigPrefs.KEY_REMOTE_ACCOUNT_TOKEN, token)
            .putString(RemoteConfigPrefs.KEY_REMOTE_CLIENT_ID, payload.clientId.orEmpty())
            .putBoolean(RemoteConfigPrefs.KEY_REMOTE_MANAGED, true)
            .commit()
    }
}
