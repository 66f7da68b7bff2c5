/*
 * Loads live streams for one category index while a loading flag is raised. The finally block
 * clears the flag even if loading throws or is cancelled.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

private class LiveCategoryLoadTask(
    private val setLoading: (Boolean) -> Unit,
    private val loadStreamsFor: suspend (ContentType, Int) -> Unit,
    private val catIndex: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            setLoading(true)
            loadStreamsFor(ContentType.LIVE, catIndex)
        } finally {
            setLoading(false)
        }
    }
}
