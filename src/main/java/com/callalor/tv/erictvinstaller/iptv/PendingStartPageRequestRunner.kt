package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Runs the pending start page request unless there is none or it is blocked.
 * The request is consumed once the work finishes or fails (but not when cancelled);
 * a non-null result is then handed to [action].
 */
suspend fun <T> runPendingStartPageRequest(
    requestId: Int?,
    blocked: Boolean,
    work: suspend (requestId: Int) -> T?,
    consume: () -> Unit,
    action: (T) -> Unit
): PendingStartPageOutcome {
    if (requestId == null) return PendingStartPageOutcome.IDLE
    if (blocked) return PendingStartPageOutcome.WAITING
    val result = try {
        work(requestId)
    } catch (cancelled: CancellationException) {
        // Rethrown without consume, so a cancelled request stays pending.
        throw cancelled
    } catch (failure: Throwable) {
        // Other failures still consume the request before propagating.
        consume()
        throw failure
    }
    // Cancellation after work returns also throws before consume, keeping it pending.
    coroutineContext.ensureActive()
    consume()
    result ?: return PendingStartPageOutcome.CONSUMED
    action(result)
    return PendingStartPageOutcome.LAUNCHED
}
