/*
 * Merges one category's freshly fetched provider streams into the stored stream table. It first
 * reads the ids already stored for the category and the existing rows for the incoming ids. It
 * then builds one active StreamEntity per fresh stream, keeping cast and director only when the
 * carry policy allows it and deriving the timestamps from the previous row. All rows are upserted
 * in a single call. Stored ids missing from the fresh list trigger markInactive, and inactive rows
 * older than the retention window are then deleted for the whole type.
 */
package com.callalor.tv.erictvinstaller.iptv.db

import com.callalor.tv.erictvinstaller.iptv.ContentType
import com.callalor.tv.erictvinstaller.iptv.ProviderWorkPeopleCarryPolicy
import com.callalor.tv.erictvinstaller.iptv.XtreamStream
import com.callalor.tv.erictvinstaller.iptv.mediaPosterSortTitle

/**
     * Fusion delta d’une catégorie : ajoute/actualise les entrées provider
     * et marque inactives celles qui ont disparu.
     */
    internal suspend fun mergeCategoryStreams(
        type: ContentType,
        repository: XtreamRoomRepository,
        categoryId: Int,
        fresh: List<XtreamStream>
    )
    {
        // One timestamp serves the whole merge: the sync stamp, the added time, lastSeenMs,
        // markInactive and the retention cutoff all read it.
        val now = System.currentTimeMillis()
        val typeKey = type.name

            val incomingIds = repository.dao.getAllStreamIdsForCategory(typeKey, categoryId).toHashSet()
            // True when the type has any stored stream, active or not; effectiveAddedAtMs receives
            // it together with whether this particular id already had a row.
            val playlistCacheExisted = repository.dao.countStreamsAnyState(typeKey) > 0
            val freshIds = fresh.map { it.id }
            // Previous rows are keyed by id; a missing entry means the stream is new, so the carry
            // policy, the sync stamp and the added time all see null.
            val existingById = repository.existingStreamsById(typeKey, freshIds)

            val freshIdSet = HashSet<Int>(fresh.size)
            val rows = ArrayList<StreamEntity>(fresh.size)
            for ((index, s) in fresh.withIndex()) {
                freshIdSet.add(s.id)
                val ex = existingById[s.id]
                // The provider's num wins as sortOrder; without it the list position is used, so
                // the third stream with a null num gets 2.
                val catIndex = s.num ?: index
                // When this returns false, cast and director are written as null instead of being
                // copied from the previous row.
                val carry = ProviderWorkPeopleCarryPolicy.keeps(
                    previousTmdbId = ex?.tmdbId,
                    newTmdbId = s.tmdbId,
                )
                rows.add(
                    StreamEntity(
                        type = typeKey,
                        id = s.id,
                        categoryId = categoryId,
                        name = s.name,
                        icon = s.icon,
                        epgChannelId = s.epgChannelId,
                        containerExtension = s.containerExtension,
                        streamType = s.streamType,
                        hasCatchup = s.hasCatchup,
                        catchupDays = s.catchupDays,
                        sortOrder = catIndex,
                        year = s.year,
                        plot = s.plot,
                        rating = s.rating,
                        genre = s.genre,
                        cast = if (carry) ex?.cast else null,
                        director = if (carry) ex?.director else null,
                        isActive = true,
                        updatedAtMs = streamSyncStamp(
                            previous = ex,
                            fresh = s,
                            categoryId = categoryId,
                            sortOrder = catIndex,
                            now = now
                        ),
                        serverAddedAtMs = repository.effectiveAddedAtMs(
                            serverEpochMs = s.serverAddedAtMs,
                            existingAddedAtMs = ex?.serverAddedAtMs,
                            hadExistingRow = ex != null,
                            playlistCacheExisted = playlistCacheExisted,
                            nowMs = now
                        ),
                        serverModifiedAtMs = s.serverModifiedAtMs,
                        sortTitleKey = mediaPosterSortTitle(s.name),
                        tmdbId = s.tmdbId,
                        lastSeenMs = now,
                    )
                )
            }
            repository.dao.upsertStreams(rows)

            // What remains are the ids stored under this category but absent from the fresh list;
            // for example, stored {1,2,3} and fresh {2,3} leave {1}.
            incomingIds.removeAll(freshIdSet)
            // markInactive runs only when at least one stored id has disappeared from the provider
            // list.
            if (incomingIds.isNotEmpty()) {
                repository.dao.markInactive(
                    type = typeKey,
                    categoryId = categoryId,
                    ids = freshIds,
                    now = now
                )
            }
            // Inactive rows are kept for 14 days.
            repository.dao.deleteInactiveOlderThan(typeKey, now - 1209600000L)
    }
