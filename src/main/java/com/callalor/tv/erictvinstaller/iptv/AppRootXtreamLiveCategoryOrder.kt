/*
 * Builds the ordered live category list. It picks certain ids out of specials and joins them with
 * an optional synthetic FHD parent entry, its subgroups and the base categories.
 */
package com.callalor.tv.erictvinstaller.iptv

fun appRootBuildOrderedLiveCategories(
    specials: List<XtreamCategory>,
    fhdSubGroups: List<XtreamCategory>,
    liveBaseCategories: List<XtreamCategory>,
    hasFhdGroups: Boolean,
    liveFhdGroupParentId: Int,
    liveSimpleFavoritesCategoryId: Int
): List<XtreamCategory> {
    // Id -10, any id at or below -1000 and the simple-favorites id go first. Specials matching
    // none of the selected ids are dropped.
    val callaLor = specials.filter { it.id == -10 || it.id <= -1000 || it.id == liveSimpleFavoritesCategoryId }
    val favorites = specials.filter { it.id == -11 }
    val penvern = specials.filter { it.id == -13 }
    val fhdParent = if (hasFhdGroups) {
        listOf(
            XtreamCategory(
                id = liveFhdGroupParentId,
                name = "Groupes FHD",
                type = ContentType.LIVE
            )
        )
    } else {
        emptyList()
    }

    val displayCats = callaLor + fhdParent + fhdSubGroups + favorites + penvern + liveBaseCategories

    return displayCats
}
