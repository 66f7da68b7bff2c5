/*
 * Forwards a radio category index to loadStreamsFor without checking its range.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun appRootRadioSectionOpen(loadStreamsFor: suspend (ContentType, Int) -> Unit, idx: Int) {
    loadStreamsFor(ContentType.RADIO, idx)
}
