/*
 * Opens the request's content type from the cache at id -3000 for VOD and at -4000 for every other
 * type, such as RADIO.
 */
package com.callalor.tv.erictvinstaller.iptv

suspend fun showRequestedXtreamCategory(
    request: CategoryManageRequest,
    showXtreamFromCache: suspend (ContentType, Int) -> XtreamCategory?
) {
    val selectedId = if (request.contentType == ContentType.VOD) -3000 else -4000
    showXtreamFromCache(request.contentType, selectedId)
}
