/*
 * Builds the category list for films or series: fixed entries first (a seven-day new entry, for
 * series the recent-updates entry, then the recommendations entry), followed by one entry per
 * custom group read from preferences. Any other content type gets an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences

internal fun appRootBuildMediaCustomCategories(
    prefs: SharedPreferences?,
    type: ContentType,
    profileId: String,
    seriesRecentUpdatesCategoryId: Int,
    seriesRecentUpdatesLabel: String
): List<XtreamCategory> {
    if (type != ContentType.VOD && type != ContentType.SERIES) return emptyList()
    val baseId = if (type == ContentType.VOD) -3000 else -4000
    val recommendationsBaseId = if (type == ContentType.VOD) -301 else -401
    val base = buildList {
        add(XtreamCategory(id = recommendationsBaseId, name = "New 7 jours", type = type))
        if (type == ContentType.SERIES) {
            add(XtreamCategory(id = seriesRecentUpdatesCategoryId, name = seriesRecentUpdatesLabel, type = type))
        }
        add(
            XtreamCategory(
                id = CallaLorRecommendations.categoryIdFor(type) ?: 0,
                name = "Nos recommandations",
                type = type
            )
        )
    }

    // Group ids count down from the per-type base by store position, e.g. the third series group
    // (index 2) gets -4000 - 2 = -4002, so reordering groups changes their ids.
    val custom = MediaCustomGroupStore.getGroups(prefs, profileId, type)
        .mapIndexed { index, category ->
            XtreamCategory(
                id = baseId - index,
                name = category.name,
                type = type
            )
        }

    return base + custom
}
