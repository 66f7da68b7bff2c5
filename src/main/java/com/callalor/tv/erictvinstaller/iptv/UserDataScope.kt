/*
 * Builds and checks scope ids that join a profile id and a subscription id with the separator, so
 * data for each subscription stays apart. forCurrentSubscription works out the subscription from
 * preferences and then hands off to id.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

/**
 * Scope supplementaire pour isoler les donnees par abonnement IPTV.
 * Format : `profileId__sub__subscriptionId`.
 */
object UserDataScope {
    private const val SEP = "__sub__"
    private val SANITIZE_REGEX = Regex("[^a-zA-Z0-9_-]")

    fun id(profileId: String?, subscriptionId: String?): String {
        val profile = profileId?.trim().orEmpty().ifBlank { "default" }
        // An id that already holds the separator is returned unchanged, so scoping twice never
        // nests; for example "kids__sub__a" stays as it is.
        if (profile.contains(SEP)) return profile
        val subscription = subscriptionId?.trim().orEmpty().ifBlank { "default" }
        // Both parts are sanitized, so profile "my kid" with a blank subscription gives
        // "my_kid__sub__default".
        return "${sanitize(profile)}$SEP${sanitize(subscription)}"
    }

    fun forCurrentSubscription(prefs: SharedPreferences, profileId: String?): String {
        val profile = profileId?.trim().orEmpty().ifBlank { "default" }
        if (profile.contains(SEP)) return profile
        // Priorite : abonnement choisi pour le profil, puis celui enregistre
        // dans le profil, puis le profil Xtream actif, sinon "default".
        val subscriptionId = ProfileBoxSubscriptionStore.scopeChoice(prefs, profile)
            ?: UserProfiles.load(prefs)
                .firstOrNull { it.id == profile }
                ?.subscriptionId
                ?.trim()
                ?.takeIf { it.isNotBlank() }
            ?: prefs.getString("xtream_active_profile_id", null)?.trim().orEmpty().ifBlank { "default" }
        return id(profileId = profile, subscriptionId = subscriptionId)
    }

    fun isScoped(profileId: String?): Boolean =
        profileId != null && profileId.contains(SEP)

    fun belongsToProfile(scopeId: String, profileId: String): Boolean {
        val owner = profileId.trim()
        if (owner.isBlank()) return false
        // A bare profile id matches only itself; any other scope must start with the sanitized
        // owner followed by the separator.
        if (scopeId == owner) return true
        return scopeId.startsWith("${sanitize(owner)}$SEP")
    }

    private fun sanitize(value: String): String {
        val safe = value.trim().ifBlank { "default" }
        // Each character other than a letter, digit, underscore or hyphen becomes one underscore.
        return SANITIZE_REGEX.replace(safe, "_")
    }
}
