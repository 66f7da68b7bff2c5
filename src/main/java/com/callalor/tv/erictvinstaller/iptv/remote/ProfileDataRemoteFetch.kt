/*
 * Three possible fetch outcomes; only Available carries data: a summary plus an etag that may be
 * null.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

sealed class ProfileDataRemoteFetch {
    data class Available(
        val summary: ProfileDataRemoteSummary,
        val etag: String?
    ) : ProfileDataRemoteFetch()

    object NotModified : ProfileDataRemoteFetch()

    object Unavailable : ProfileDataRemoteFetch()
}
