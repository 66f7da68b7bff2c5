/*
 * Pairs a new user profile with whether a subscription choice is still required.
 */
package com.callalor.tv.erictvinstaller.iptv

data class NewUserProfileStart(
    val profile: UserProfile,
    val requiresSubscriptionChoice: Boolean,
)
