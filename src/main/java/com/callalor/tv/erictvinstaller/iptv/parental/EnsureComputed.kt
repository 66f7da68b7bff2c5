package com.callalor.tv.erictvinstaller.iptv.parental

import android.content.Context
import android.util.Log
import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

private const val TAG = "EricTV.ParentalVersions"

/**
 * Calcule en coroutine les films et séries à versions multiples exemptés du
 * verrou parental. Le cache disque est réutilisé, sauf si des TMDB IDs
 * fournisseur sont en base alors que le cache a été calculé sans eux ; dans ce
 * cas on recalcule, puis le cache est réécrit.
 */
suspend fun ensureComputed(
  scope: CoroutineScope,
  key: String,
  appContext: Context,
  playlistId: String,
  protectedMovies: Set<String>,
  protectedSeries: Set<String>,
) {
  // A database failure counts as no provider IDs, so any existing disk cache is then accepted.
  val hasProviderIds = runCatching {
    val dao = AppDatabase.get(appContext, playlistId).iptvDao()
    // Présence d'IDs TMDB fournisseur, en films ou à défaut en séries.
    dao.hasProviderTmdbIds("VOD") ||
      dao.hasProviderTmdbIds("SERIES")
  }.getOrDefault(false)

  val disk = runCatching {
    MultiVersionParentalExemption.readCache(appContext, key)
  }.getOrNull()?.takeIf {
    // Avec des IDs fournisseur en base, un cache calculé sans eux est ignoré.
    !hasProviderIds || runCatching {
      MultiVersionParentalExemption.cacheComputedWithProviderIds(appContext, key)
    }.getOrDefault(false)
  }
  if (disk != null) {
    MultiVersionParentalExemption.exemptMovieIds = disk.first
    MultiVersionParentalExemption.exemptSeriesIds = disk.second
    MultiVersionParentalExemption.computedWithProviderIds = hasProviderIds
    MultiVersionParentalExemption.computedAtMs = System.currentTimeMillis()
    MultiVersionParentalExemption.computedKey = key
    MultiVersionParentalExemption.computingKey = ""
    Log.i(
      TAG,
      "versions multiples exemptees (cache disque) : films=${disk.first.size} " +
        "series=${disk.second.size}",
    )
    // Bumped on Main only after every field is set, so observers of generation see a complete
    // result.
    withContext(Dispatchers.Main) { MultiVersionParentalExemption.generation++ }
    return
  }

  val startMs = System.currentTimeMillis()
  // A failed computation yields an empty set instead of aborting; the series step still runs.
  val movies = runCatching {
    MultiVersionParentalExemption.compute(
      appContext,
      playlistId,
      ContentType.VOD,
      protectedMovies,
    )
  }.onFailure { e ->
    Log.w(TAG, "calcul films : ${e.javaClass.simpleName} ${e.message ?: ""}")
  }.getOrDefault(emptySet())
  // Cancellation throws here, before anything is published or cached, so partial results never
  // reach the shared fields.
  scope.ensureActive()

  val series = runCatching {
    MultiVersionParentalExemption.compute(
      appContext,
      playlistId,
      ContentType.SERIES,
      protectedSeries,
    )
  }.onFailure { e ->
    Log.w(TAG, "calcul series : ${e.javaClass.simpleName} ${e.message ?: ""}")
  }.getOrDefault(emptySet())
  scope.ensureActive()

  MultiVersionParentalExemption.exemptMovieIds = movies
  MultiVersionParentalExemption.exemptSeriesIds = series
  MultiVersionParentalExemption.computedWithProviderIds = hasProviderIds
  MultiVersionParentalExemption.computedAtMs = System.currentTimeMillis()
  MultiVersionParentalExemption.computedKey = key
  MultiVersionParentalExemption.computingKey = ""
  // A failed write is only logged; the in-memory results stay in use.
  runCatching {
    MultiVersionParentalExemption.writeCache(
      appContext,
      key,
      movies,
      series,
      hasProviderIds,
    )
  }.onFailure { e ->
    Log.w(TAG, "cache disque non ecrit : ${e.javaClass.simpleName}")
  }
  Log.i(
    TAG,
    "versions multiples exemptees du verrou : films=${movies.size} " +
      "series=${series.size} en ${System.currentTimeMillis() - startMs} ms",
  )
  withContext(Dispatchers.Main) { MultiVersionParentalExemption.generation += 1 }
}
