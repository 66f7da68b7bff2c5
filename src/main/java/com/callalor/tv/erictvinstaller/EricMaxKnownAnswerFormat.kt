package com.callalor.tv.erictvinstaller

import java.net.InetAddress

internal object EricMaxKnownAnswerFormat {
    fun encode(wallMs: Long, addresses: List<InetAddress>): String? {
        val literals = addresses
            .mapNotNull { it.hostAddress?.substringBefore('%')?.trim() }
            .filter { it.isNotEmpty() }
        if (literals.isEmpty()) return null
        return "$wallMs|${literals.joinToString(",")}"
    }

    fun decode(host: String, raw: String?): EricMaxResolverCore.Known? {
        val value = raw?.trim().orEmpty()
        val wallMs = value.substringBefore('|', "").toLongOrNull() ?: return null
        val addresses = value.substringAfter('|', "")
            .split(',')
            .map(String::trim)
            .filter { it.isNotEmpty() && EricMaxDnsWire.isLiteral(it) && !it.startsWith("[") }
            .mapNotNull { literal ->
                runCatching {
                    InetAddress.getByAddress(host, InetAddress.getByName(literal).address)
                }.getOrNull()
            }
        return if (addresses.isEmpty()) null else EricMaxResolverCore.Known(wallMs, addresses)
    }
}
