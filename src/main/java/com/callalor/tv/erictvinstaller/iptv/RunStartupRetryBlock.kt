/*
 * Calls the block once in the caller's coroutine, and any exception it throws propagates.
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun runStartupRetryBlock(block: suspend () -> Unit) {
    block()
}
