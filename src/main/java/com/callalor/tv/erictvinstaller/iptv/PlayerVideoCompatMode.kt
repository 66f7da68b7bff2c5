/*
 * Names three player video compatibility modes, with ordinals running from AUTO at 0 to PERF at 2.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PlayerVideoCompatMode {
    AUTO,
    COMPAT,
    PERF
}
