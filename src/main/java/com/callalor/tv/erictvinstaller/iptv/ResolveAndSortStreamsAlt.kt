/*
 * Resolves a stream request's items through a supplied resolver, then passes a copy holding them
 * to the dialog callback.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun resolveAndSortStreamsAlt(
    onStreamSortDialogChange: (StreamManageRequest?) -> Unit,
    request: StreamManageRequest,
    resolveStreamManageItems: suspend (StreamManageRequest) -> List<XtreamStream>
) {
    // The resolver receives the request as given, including any items it already holds.
    val resolved = resolveStreamManageItems(request)
    // The copy's items are always the resolver's list, even when that list is empty.
    onStreamSortDialogChange(request.copy(items = resolved))
}
