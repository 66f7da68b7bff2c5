package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.UserDao

/** Resolves the VOD/Series arrival index for the saved start destination. */
suspend fun appRootResolveVodSeriesArrivalIndex(
    prefs: SharedPreferences,
    profileId: String, type: ContentType,
    mediaCategories: List<XtreamCategory>,
    userDao: UserDao, catalogDao: IptvDao
): Int? =
    SectionStartDestinationStore.resolveMediaArrivalIndexChecked(
        prefs, profileId, type, mediaCategories, userDao, catalogDao
    )
