/*
 * Merges a saved key order into a category list, and finds a Live category again after a rebuild.
 */
package com.callalor.tv.erictvinstaller.iptv

/** Catégorie racine des favoris en Live ou Radio. */
fun appIsLiveOrRadioFavoriteRoot(type: ContentType, category: XtreamCategory): Boolean =
    when (type) {
        ContentType.LIVE -> category.id == -10
        ContentType.RADIO -> category.id == -20
        else -> false
    }

fun appMergeSavedCategoryOrder(
    type: ContentType,
    input: List<XtreamCategory>,
    saved: List<String>,
    keyOf: (XtreamCategory) -> String
): List<XtreamCategory> {
    // With no saved order, the input list is returned unchanged.
    if (saved.isEmpty()) return input
    val savedSet = saved.toSet()
    val byKey = input.associateBy(keyOf)
    // Saved keys that match no input category are dropped; if two inputs share a key, the last one
    // wins.
    val ordered = saved.mapNotNull { byKey[it] }
    val remaining = input.filter { keyOf(it) !in savedSet }
    val favorites = remaining.filter { appIsLiveOrRadioFavoriteRoot(type, it) }
    val others = remaining.filterNot { appIsLiveOrRadioFavoriteRoot(type, it) }
    // Unsaved favorite roots come first, then the saved order, then the other unsaved ones; saved
    // [b,a] over input [a,fav,b,c] gives [fav,b,a,c].
    return favorites + ordered + others
}

/**
 * Après réordonnancement Live : lié au favori lui-même (id / nom), pas à la position dans la liste.
 */
fun appFindLiveCategoryIndexByIdentity(rebuilt: List<XtreamCategory>, previous: XtreamCategory): Int =
    rebuilt.indexOfFirst { category ->
        category.type == previous.type && when {
            // A previous id at or below -1000 matches by name among categories in that range; any
            // other id must be equal.
            previous.id <= -1000 ->
                category.id <= -1000 && category.name == previous.name
            else -> category.id == previous.id
        }
    }
