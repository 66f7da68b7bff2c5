package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity
import java.text.Normalizer
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val combiningMarks = Regex("\\p{Mn}+")

/** Lower-case, accent-free form of [text] ("Chaîne Une" → "chaine une"), the form search patterns use. */
internal fun normalizeForSearch(text: String): String =
    combiningMarks.replace(Normalizer.normalize(text.lowercase(Locale.ROOT), Normalizer.Form.NFD), "")

@JvmName("normalizeStringForSearch")
internal fun String.normalizeForSearch(): String = normalizeForSearch(this)

/**
 * The active streams of [types] whose accent-free name holds every word of [queryRaw], at most
 * [limit] per type, in the catalogue's title order.
 */
internal suspend fun searchNormalizedCatalog(
    context: Context,
    activePlaylistId: String?,
    dao: IptvDao?,
    queryRaw: String,
    limit: Int,
    types: List<ContentType>,
): List<StreamEntity> = withContext(Dispatchers.IO) {
    val words = normalizeForSearch(queryRaw).split(Regex("[^a-z0-9]+")).filter { it.isNotBlank() }
    if (words.isEmpty() || dao == null) return@withContext emptyList()
    types.flatMap { type ->
        dao.getAllActiveStreams(type.name).asSequence()
            .filter { stream -> normalizeForSearch(stream.name).let { name -> words.all { name.contains(it) } } }
            .take(limit).toList()
    }
}

/** Exact titles first, then titles starting with [norm], then the others; stable within each. */
internal fun appRootSortSearchResultsByRelevance(norm: String, items: List<StreamEntity>): List<StreamEntity> {
    val needle = norm.trim()
    if (needle.isEmpty()) return items
    return items.sortedBy { stream ->
        val name = normalizeForSearch(stream.name).trim()
        when {
            name == needle -> 0
            name.startsWith(needle) -> 1
            else -> 2
        }
    }
}

/** The items of [year] (their year field or a "(year)" in the title) first; unchanged without a year. */
internal fun appRootPrioritizeYearMatches(items: List<StreamEntity>, year: Int?): List<StreamEntity> {
    if (year == null) return items
    val y = year.toString()
    return items.sortedBy { if (it.year?.trim()?.startsWith(y) == true || it.name.contains("($y)")) 0 else 1 }
}
