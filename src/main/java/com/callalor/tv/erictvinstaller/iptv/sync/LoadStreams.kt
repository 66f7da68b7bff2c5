/*
 * Loads a category's streams from the database after priming live and radio data; a priming error
 * or a missing subscription yields that message with an empty list.
 */
package com.callalor.tv.erictvinstaller.iptv.sync

import com.callalor.tv.erictvinstaller.iptv.ContentType

internal suspend fun XtreamRepository.loadStreams(
    type: ContentType,
    categoryId: Int
): Pair<String?, List<XtreamRepository.CachedStream>> {
    val api = buildApiFromPrefs() ?: return "Abonnement non configure" to emptyList()
    val primeError = primeLiveAndRadio(api)
    if (primeError != null) return primeError to emptyList()
    val cached = room.dao().getStreamsByCategoryAll(type.name, categoryId)
    return null to cached.map { it.toCached(type) }
}
