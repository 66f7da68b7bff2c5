/*
 * Caps non-focused lookups at three per instance; focused lookups always pass and spend nothing.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class StartupAliasLookupBudget {
    private var remaining = 3

    fun reserve(focused: Boolean): Boolean {
        if (focused) return true
        if (remaining <= 0) return false
        remaining -= 1
        return true
    }
}
