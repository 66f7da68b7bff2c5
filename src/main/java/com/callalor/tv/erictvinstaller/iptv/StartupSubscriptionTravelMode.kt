package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.remote.AccountRefreshRequest

/**
 * Matches once the sequence reaches the request's seq; equality already counts.
 */
internal fun accountSeqAtLeast(request: AccountRefreshRequest): suspend (Long) -> Boolean = { seq -> seq >= request.seq }
