/*
 * Loads the items for a stream request through a supplied resolver, then reports the updated
 * request to the sort dialog callback.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun resolveAndSortStreams(
    onStreamSortDialogChange: (StreamManageRequest?) -> Unit,
    request: StreamManageRequest,
    resolveStreamManageItems: suspend (StreamManageRequest) -> List<XtreamStream>
) {
    val resolved = resolveStreamManageItems(request)
    // Runs only after resolution finishes, so if the resolver throws, the callback is never
    // called.
    onStreamSortDialogChange(request.copy(items = resolved))
}
