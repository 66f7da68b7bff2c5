/*
 * Delegates to hasExactSearchTitle to check the request query against the fast local result
 * titles.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

suspend fun hasExactLocalTitle(
    requestQuery: String,
    fastLocalResults: List<StreamEntity>,
): Boolean = hasExactSearchTitle(requestQuery, fastLocalResults)
