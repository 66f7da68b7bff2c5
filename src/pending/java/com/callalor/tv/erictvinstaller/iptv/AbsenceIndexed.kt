/*
 * Runs absenceIndexedWork on the IO dispatcher with unchanged arguments and returns its result.
 * This suspends the caller instead of blocking its thread.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun absenceIndexed(
    contentType: ContentType,
    activePlaylistId: String,
    last: Long,
    pending: Ref.ObjectRef<PendingTmdbOpen>,
    yearHint: Int?,
    context: Context,
    exactLookupComplete: Ref.BooleanRef,
): Boolean = withContext(Dispatchers.IO) {
                        absenceIndexedWork(contentType, activePlaylistId, last, pending, yearHint, context, exactLookupComplete)
            }
