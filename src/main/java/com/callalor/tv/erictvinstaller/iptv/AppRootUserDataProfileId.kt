package com.callalor.tv.erictvinstaller.iptv

/**
 * Id of the user-data database (favourites, playbacks) of the active profile: the profile's own id,
 * as AppRoot opens it (`UserDatabase.get(activity, activeProfileId)`), whatever subscription
 * [sourceId] or [profile] it is used with.
 */
internal fun appRootUserDataProfileId(profileId: String, sourceId: String, profile: UserProfile?): String = profileId
