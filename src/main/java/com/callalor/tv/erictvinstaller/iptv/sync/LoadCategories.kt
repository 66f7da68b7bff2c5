/*
 * Loads the categories of one type. Non-radio types go through the API-backed loader under that
 * type's catalog write lock, while radio first primes live and radio data and then reads its
 * categories from the database.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.XtreamCategory

internal suspend fun XtreamRepository.loadCategories(type: ContentType): Pair<String?, List<XtreamCategory>> {
    val api = buildApiFromPrefs() ?: return "Abonnement non configure" to emptyList()
    if (type != ContentType.RADIO) {
        return withCatalogWriteLock(type) {
            loadCategoriesFromApi(type, api)
        }
    }
    val primeError = primeLiveAndRadio(api)
    if (primeError != null) return primeError to emptyList()
    val cached = room.dao().getCategories(type.name)
    return null to cached.map { XtreamCategory(it.id, it.name, type) }
}
