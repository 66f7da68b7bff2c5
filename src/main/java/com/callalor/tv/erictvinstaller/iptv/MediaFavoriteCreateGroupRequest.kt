/*
 * Carries a content type and favourite entity for group creation.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.FavoriteEntity

internal data class MediaFavoriteCreateGroupRequest(
    val contentType: ContentType,
    val favorite: FavoriteEntity,
)
