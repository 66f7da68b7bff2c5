/*
 * Compose effect cleanup that calls TrailerAvailability.closeDetail with the stored content key
 * when disposed.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

private class TrailerDetailDisposer(
    private val contentKey: String
) : DisposableEffectResult {
    override fun dispose() {
        TrailerAvailability.closeDetail(contentKey)
    }
}
