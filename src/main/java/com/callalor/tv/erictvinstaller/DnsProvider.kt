/*
 * DNS providers with IPv4 and IPv6 servers and an optional DNS-over-TLS host and port; fromId maps
 * a stored id back to an entry.
 */
package com.callalor.tv.erictvinstaller

/**
 * Liste des providers DNS proposés par l'installer natif.
 */
enum class DnsProvider(
    val id: String,
    val displayName: String,
    val v4Servers: List<String>,
    val v6Servers: List<String> = emptyList(),
    val dotHost: String? = null,
    val dotPort: Int = 853,
) {
    /**
     * DnsConnectionDetector compares the system Private DNS specifier against this entry's
     * dotHost.
     */
    ERICMAX(
        id = "ericmax",
        displayName = "Nimbus DNS",
        v4Servers = listOf("203.0.113.10", "203.0.113.11", "203.0.113.12"),
        v6Servers = listOf(
            "2001:db8::1",
            "2001:db8::2",
            "2001:db8::3",
        ),
        dotHost = "dns.provider.example",
        dotPort = 853,
    );

    /**
     * Cuts at the first " (": "Nimbus DNS" has none, so it stays whole.
     */
    val shortName: String
        get() = displayName.substringBefore(" (").trim()

    companion object {
        /** Provider d'identifiant [id], ou ERICMAX si aucun ne correspond. */
        fun fromId(id: String?): DnsProvider =
            values()
                .firstOrNull { it.id == id }
                ?: ERICMAX
    }
}
