package com.callalor.tv.erictvinstaller

import java.util.Locale

/**
 * Transport de résolution DNS. [Companion.fromId] retombe sur AUTO pour un id
 * null ou inconnu.
 */
enum class DnsTransport(val id: String, val displayName: String) {
    AUTO("auto", "Auto (DoT → DoH → UDP)"),
    DOT("dot", "DoT (DNS over TLS)"),
    DOH("doh", "DoH (DNS over HTTPS)"),
    UDP("udp", "UDP (non chiffré)");

    companion object {
        /**
         * Trims and lowercases with Locale.ROOT, so " DoT " matches whatever the device locale.
         */
        fun fromId(id: String?): DnsTransport =
            values().firstOrNull { it.id == id?.trim()?.lowercase(Locale.ROOT) } ?: AUTO
    }
}
