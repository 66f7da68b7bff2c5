package com.callalor.tv.erictvinstaller.iptv

/** Accepts every credit unless directorOnly is set, then only crew credits with the Director role. */
object PersonCreditRolePolicy {
    /**
     * A null role never matches, since null equals "Director" is false.
     */
    fun accepts(source: String?, role: String?, directorOnly: Boolean): Boolean =
        !directorOnly || (source == "crew" && role?.trim().equals("Director", ignoreCase = true))
}
