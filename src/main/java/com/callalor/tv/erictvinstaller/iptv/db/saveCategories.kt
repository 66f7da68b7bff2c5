/*
 * Replaces the stored categories of one type with the given list, numbering them by list position.
 * It then marks streams inactive whose category is gone and purges inactive rows past retention.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamCategory

/**
     * Persiste les catégories et nettoie les flux orphelins.
     */
    internal suspend fun saveCategories(
        repository: XtreamRoomRepository,
        type: ContentType,
        cats: List<XtreamCategory>,
        now: Long
    )
    {

            repository.dao.deleteCategoriesForType(type.name)
            repository.dao.upsertCategories(
                cats.mapIndexed { i, c ->
                    CategoryEntity(type = type.name, id = c.id, name = c.name, sortOrder = i, updatedAtMs = now)
                }
            )
            val validCategoryIds = cats.map { it.id }.distinct()
            // An empty category list marks every categorized stream of the type inactive;
            // otherwise only streams whose category id is outside the list are marked.
            if (validCategoryIds.isEmpty()) {
                repository.dao.markAllCategorizedStreamsInactive(type.name, now)
            } else {
                repository.dao.markStreamsInactiveForMissingCategories(type.name, validCategoryIds, now)
            }
            // Inactive rows are kept for 14 days.
            repository.dao.deleteInactiveOlderThan(type.name, now - 1209600000L)

    }
