/*
 * Reloads live content through loadXtreamSafely, tagged "tv_section_manual_reload", and clears the
 * loading flag afterwards, even when the load throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

internal suspend fun manualReloadTvSection(
    onLoadXtreamSafely: suspend (ContentType, String) -> Boolean,
    loading: MutableState<Boolean>,
) {
    try {
        loadXtreamSafely(onLoadXtreamSafely, ContentType.LIVE, "tv_section_manual_reload")
    } finally {
        loading.value = false
    }
}
