/*
 * Wraps a radio load in the loading flag, but setLoading(false) is skipped if loadXtream throws.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun appRootRadioSectionLoad(setLoading: (Boolean) -> Unit, loadXtream: suspend (ContentType) -> Unit) {
    setLoading(true)
    loadXtream(ContentType.RADIO)
    setLoading(false)
}
