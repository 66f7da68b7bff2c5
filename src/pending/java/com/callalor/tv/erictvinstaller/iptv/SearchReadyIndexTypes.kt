/*
 * Runs the per-type readiness check on the IO dispatcher, so the calling coroutine's thread is not
 * blocked while each type is checked.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun searchReadyIndexTypes(
    indexTypes: List<ContentType>,
    context: Context,
    activePlaylistId: String?,
): Set<ContentType> = withContext(Dispatchers.IO) {
    filterReadyIndexTypes(
        indexTypes = indexTypes,
        context = context,
        activePlaylistId = activePlaylistId,
    )
}
