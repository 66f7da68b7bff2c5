/*
 * Carries account login data: the email, optional profile fields, an optional token and its
 * expiry, subscriptions with an authoritative flag, and the raw JSON text.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class AccountLoginPayload(
    val email: String,
    val firstName: String?,
    val lastName: String?,
    val phone: String?,
    val cp: String?,
    val clientId: String?,
    val token: String?,
    val tokenExpiresAt: String?,
    val subscriptionsAuthoritative: Boolean,
    val subscriptions: List<AccountSubscriptionPayload>,
    val rawJson: String,
)
