/*
 * Gives the live sports row a content type of null for every index.
 */
package com.callalor.tv.erictvinstaller.iptv

internal object TvSportsFrLiveItemsContentType {
    val contentType: (Int) -> Any? = { null }
}
