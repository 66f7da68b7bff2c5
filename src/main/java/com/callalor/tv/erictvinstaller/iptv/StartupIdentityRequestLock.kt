package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.coroutines.coroutineContext

/** Runs identity requests one at a time under a shared mutex. */
private val startupIdentityRequestMutex = Mutex()

internal suspend fun <T> withStartupIdentityRequestLock(block: suspend () -> T): T {
    startupIdentityRequestMutex.withLock {
        // Checked after the lock is acquired, so a coroutine cancelled while waiting never starts
        // its request.
        coroutineContext.ensureActive()
        return block()
    }
}
