package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

/**
 * Les films et séries du catalogue tirés de la filmographie TMDB d'une personne (fiche par son id,
 * sinon par son nom exact) : par l'id TMDB du fournisseur, sinon par le titre dans l'index partagé
 * du catalogue. Avec [preferDirector], ses réalisations passent d'abord ; [seenKeys] (type, id) sont
 * écartés.
 */
internal suspend fun searchCatalogByTmdbPersonCredits(
    context: Context,
    playlistId: String,
    dao: IptvDao,
    personName: String,
    tmdbPersonId: Int?,
    seenKeys: Set<Pair<String, Int>>,
    maxCount: Int,
    preferDirector: Boolean,
): List<StreamEntity> {
    val person = TmdbClient.fetchPersonDetails(
        "YOUR_TMDB_API_KEY", tmdbPersonId, personName, requireFullNameMatch = true, maxCredits = maxCount
    ) ?: return emptyList()
    val credits = person.knownFor.sortedBy { if (preferDirector && it.role.equals("Director", ignoreCase = true)) 0 else 1 }
    return listOf(ContentType.VOD to "movie", ContentType.SERIES to "tv").flatMap { (type, mediaType) ->
        val works = credits.filter { it.mediaType == mediaType }
        if (works.isEmpty()) return@flatMap emptyList()
        val byTmdbId = RelatedWorkStreamPolicy.bestStreamPerWork(
            dao.getActiveStreamMatchRowsByProviderTmdbIds(type.name, works.map { it.id }),
            works.mapNotNull { w -> w.year?.toIntOrNull()?.let { w.id to it } }.toMap(),
        )
        val index = (if (type == ContentType.VOD) CatalogIndexHolder.getVodLatest(playlistId) else CatalogIndexHolder.getSeriesLatest(playlistId))?.index
        val ids = works.mapNotNull { w -> byTmdbId[w.id] ?: index?.findBestAmongWorks(listOf(w.title), w.year?.toIntOrNull())?.id }.distinct()
        val streams = dao.getStreamsByIds(type.name, ids).associateBy { it.id }
        ids.mapNotNull { streams[it] }
    }.filter { (it.type to it.id) !in seenKeys }.take(maxCount)
}
