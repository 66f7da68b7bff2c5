package com.callalor.tv.erictvinstaller.iptv.db

import kotlin.jvm.internal.Ref

/**
     * Remplace intégralement une liste de flux pour un type donné.
     */
    internal suspend fun replaceAllStreams(
        repository: XtreamRoomRepository,
        typeKey: String,
        now: Long,
        entities: Sequence<StreamEntity>,
        chunkSize: Int,
        upsertMs: Ref.LongRef
    )
    {

            // Every stream of the type is marked inactive first, so any stream not in entities
            // stays inactive and later ages out.
            repository.dao.markAllStreamsInactive(typeKey, now)
            for (chunk in entities.chunked(chunkSize)) {
                val uploadStartedAt = System.currentTimeMillis()
                repository.dao.upsertStreams(chunk)
                // Only upsert time is added, not the time spent producing the lazy sequence.
                upsertMs.element += System.currentTimeMillis() - uploadStartedAt
            }
            // Inactive rows are kept for 14 days.
            repository.dao.deleteInactiveOlderThan(typeKey, now - 1209600000L)

    }
