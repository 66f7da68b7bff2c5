/*
 * Stores three server flags, false by default, and counts how many are true.
 */
package com.callalor.tv.erictvinstaller.iptv

data class EricDnsServerStatus(
    val ericIo: Boolean = false,
    val ericEu: Boolean = false,
    val ericOvh: Boolean = false,
) {
    val okCount: Int
        get() = listOf(ericIo, ericEu, ericOvh).count { it }
}
