/*
 * Results of runPendingStartPageRequest: no request, blocked, a null result, or the action ran.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class PendingStartPageOutcome {
    IDLE,
    WAITING,
    CONSUMED,
    LAUNCHED
}
