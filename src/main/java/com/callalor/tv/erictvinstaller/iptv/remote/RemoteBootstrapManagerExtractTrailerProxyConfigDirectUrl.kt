/*
 * Wraps RemoteBootstrapManager.normalizeProxyUrl as a (String) -> String function, passing each
 * URL straight through.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

internal class RemoteBootstrapManagerExtractTrailerProxyConfigDirectUrl(
    private val receiver: RemoteBootstrapManager
) : (String) -> String {
    override fun invoke(url: String): String {
        return receiver.normalizeProxyUrl(url)
    }
}
