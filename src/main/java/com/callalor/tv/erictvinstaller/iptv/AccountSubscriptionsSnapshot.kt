/*
 * Groups subscription payloads with a flag marking them as authoritative.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class AccountSubscriptionsSnapshot(
    val authoritative: Boolean,
    val subscriptions: List<AccountSubscriptionPayload>,
)
