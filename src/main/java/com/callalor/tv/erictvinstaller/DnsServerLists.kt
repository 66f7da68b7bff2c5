/*
 * Returns a provider's IPv4 server list first and its IPv6 server list second.
 */
package com.callalor.tv.erictvinstaller

internal object DnsServerLists {

    fun forProvider(provider: DnsProvider): Pair<List<String>, List<String>> =
        when (provider) {
            DnsProvider.ERICMAX -> provider.v4Servers to provider.v6Servers
        }

}
