/*
 * Uses the same first-success scan as the other loader, but calls downloadImageBitmap2 and stores
 * the index in MyTVGuideUrlResolver.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.ui.graphics.ImageBitmap

internal suspend fun loadFirstCandidateImage2(
    candidates: List<Pair<Int, String>>
): Pair<ImageBitmap, String>? {
    for ((templateIndex, url) in candidates) {
        val bmp = downloadImageBitmap2(url)
        if (bmp != null) {
            // Save the template index that succeeded
            MyTVGuideUrlResolver.preferredTemplateIndex = templateIndex
            return bmp to url
        }
    }
    return null
}
