package com.callalor.tv.erictvinstaller.iptv

/**
 * Loads the categories of [type] through [onLoadXtreamSafely] (AppRootEnterAppActions.loadXtreamSafely:
 * errors end as the browser's error text); true when the load succeeded.
 */
internal suspend fun loadXtreamSafely(
    onLoadXtreamSafely: suspend (ContentType, String) -> Boolean,
    type: ContentType,
    origin: String,
): Boolean = onLoadXtreamSafely(type, origin)
