package com.callalor.tv.erictvinstaller.iptv.parental

import android.content.Context
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Films et séries à versions multiples : un titre d'une catégorie verrouillée dont une autre version
 * (même TMDB ID fournisseur) est disponible dans une catégorie non verrouillée est exempté du verrou
 * de catégorie. Les résultats sont calculés par ensureComputed et gardés sur disque par clé.
 */
object MultiVersionParentalExemption {
  @Volatile var exemptMovieIds: Set<Int> = emptySet()
  @Volatile var exemptSeriesIds: Set<Int> = emptySet()
  @Volatile var computedWithProviderIds: Boolean = false
  @Volatile var computedAtMs: Long = 0L
  @Volatile var computedKey: String = ""
  @Volatile var computingKey: String = ""
  /** Incrémenté sur Main quand un résultat complet est publié. */
  var generation: Int = 0

  private const val CACHE_DIR = "parental_versions"
  private const val KEPT_CACHE_FILES = 3

  fun isExempt(type: ContentType, id: Int): Boolean = when (type) {
    ContentType.VOD -> id in exemptMovieIds
    ContentType.SERIES -> id in exemptSeriesIds
    else -> false
  }

  /**
   * Streams of the protected categories whose provider TMDB ID is also carried by an active stream
   * of a category outside [protectedIds]. Streams without a TMDB ID are never exempt.
   */
  suspend fun compute(context: Context, playlistId: String, type: ContentType, protectedIds: Set<String>): Set<Int> {
    val categoryIds = protectedIds.mapNotNull { it.toIntOrNull() }
    if (categoryIds.isEmpty()) return emptySet()
    val dao = AppDatabase.get(context, playlistId).iptvDao()
    val locked = categoryIds.flatMap { dao.getActiveStreamsByCategoryLimit(type.name, it, Int.MAX_VALUE) }
      .filter { (it.tmdbId ?: 0) > 0 }
    if (locked.isEmpty()) return emptySet()
    val lockedIds = locked.map { it.id }.toSet()
    val tmdbIdByStream = mutableMapOf<Int, Int>()
    locked.map { it.tmdbId!! }.distinct().chunked(500).forEach { chunk ->
      dao.getStreamIdsByTmdbIds(type.name, chunk).forEach { m -> m.tmdbId?.let { tmdbIdByStream[m.streamId] = it } }
    }
    val elsewhere = tmdbIdByStream.keys.filterNot { it in lockedIds }.chunked(500).flatMap { chunk ->
      dao.getStreamsByIds(type.name, chunk)
    }.filter { it.isActive && it.categoryId?.toString() !in protectedIds }
      .mapNotNull { tmdbIdByStream[it.id] }
      .toSet()
    return locked.filter { it.tmdbId in elsewhere }.map { it.id }.toSet()
  }

  private fun cacheFile(context: Context, key: String): File =
    File(File(context.cacheDir, CACHE_DIR), "${key.hashCode().toUInt()}.json")

  private fun readJson(context: Context, key: String): JSONObject? {
    val file = cacheFile(context, key)
    if (!file.isFile) return null
    return JSONObject(file.readText()).takeIf { it.optString("key") == key }
  }

  private fun JSONArray?.toIntSet(): Set<Int> =
    if (this == null) emptySet() else (0 until length()).map { getInt(it) }.toSet()

  /** Films et séries exemptés enregistrés pour [key], ou null sans cache. */
  fun readCache(context: Context, key: String): Pair<Set<Int>, Set<Int>>? {
    val json = readJson(context, key) ?: return null
    return json.optJSONArray("movies").toIntSet() to json.optJSONArray("series").toIntSet()
  }

  fun cacheComputedWithProviderIds(context: Context, key: String): Boolean =
    readJson(context, key)?.optBoolean("withProviderIds", false) ?: false

  /** Écrit le cache de [key] et ne garde que les fichiers les plus récents. */
  fun writeCache(context: Context, key: String, movies: Set<Int>, series: Set<Int>, withProviderIds: Boolean) {
    val file = cacheFile(context, key)
    file.parentFile?.mkdirs()
    val json = JSONObject()
      .put("key", key)
      .put("movies", JSONArray(movies.sorted()))
      .put("series", JSONArray(series.sorted()))
      .put("withProviderIds", withProviderIds)
    file.writeText(json.toString())
    file.parentFile?.listFiles()?.sortedWith(LastModifiedDescendingComparator<File>())
      ?.drop(KEPT_CACHE_FILES)?.forEach { it.delete() }
  }
}
