/*
 * Asks the catalog actions for new streams of the LIVE content type.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun resolveLiveSpecialStreamsNew(actions: AppRootLiveRadioCatalogActions): List<XtreamStream> =
    actions.resolveNewStreams(ContentType.LIVE)
