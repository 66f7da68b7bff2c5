package com.callalor.tv.erictvinstaller.iptv

/**
 * Clé d'une catégorie déverrouillée dans AppRootUiState.unlockedParentalCategories, de la forme
 * "<TYPE>:<cible>" (par exemple "LIVE:12"), comme AppRootCategoryParentalController la relit.
 */
fun appRootCategoryUnlockKey(type: ContentType, targetId: String): String = "${type.name}:$targetId"

/** The target ids unlocked for [type]: the unlock keys with its "<TYPE>:" prefix, prefix removed. */
fun appRootUnlockedCategoryTargetIds(unlockedKeys: Set<String>, type: ContentType): Set<String> {
    val prefix = "${type.name}:"
    return unlockedKeys.filter { it.startsWith(prefix) }.map { it.removePrefix(prefix) }.toSet()
}

/**
 * Key of a category in the saved order and hidden lists: "xtream:<id>" for provider and built-in
 * categories, "custom:<name>" for the user's groups (ids at or below -1000, renumbered by
 * position, so kept by name). Only the "xtream:" keys can be hidden.
 */
fun appCategorySortKey(category: XtreamCategory): String =
    if (category.id <= -1000) "custom:${category.name}" else "xtream:${category.id}"

/** The PIN hash a parental unlock must match: the local one, a blank one counting as none. */
fun effectiveParentalPinHash(localPinHash: String?): String? = localPinHash?.takeIf { it.isNotBlank() }

/**
 * The categories whose order the user manages: provider categories and the user's groups (ids at
 * or below -1000); the built-in lists (Favoris, Dernières chaînes, ... ids -999..-1) keep their place.
 */
fun appCategoriesForOrderManagement(type: ContentType, categories: List<XtreamCategory>): List<XtreamCategory> =
    categories.filter { it.id >= 0 || it.id <= -1000 }

/**
 * Keeps sub-categories after their root. XtreamCategory carries no parent, so no category is a
 * grouped sub-category and the order is kept as given.
 */
fun appPlaceGroupedSubCategoriesAfterRoots(type: ContentType, categories: List<XtreamCategory>): List<XtreamCategory> = categories
