/*
 * Downloads candidate URLs in list order and returns the first non-null bitmap paired with its
 * URL, stopping at that point.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadFirstCandidateImage(
    candidates: List<Pair<Int, String>>
): Pair<ImageBitmap, String>? {
    for ((templateIndex, url) in candidates) {
        val bmp = downloadImageBitmap(url)
        if (bmp != null) {
            // Save the template index that succeeded
            TivimateGuideUrlResolver.preferredTemplateIndex = templateIndex
            return bmp to url
        }
    }
    // Reached on an empty list, or when every candidate yields no bitmap.
    return null
}
