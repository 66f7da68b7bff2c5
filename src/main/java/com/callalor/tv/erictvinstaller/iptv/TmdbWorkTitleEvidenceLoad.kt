/*
 * Forwards a work-title evidence load by type and id straight to the injected transport.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class TmdbWorkTitleEvidenceLoad(
    private val transport: TmdbWorkTitleEvidenceTransport
) {
    suspend operator fun invoke(
        type: String,
        workId: Int
    ): TmdbWorkTitleEvidence? = transport.load(
        type,
        workId
    )
}
