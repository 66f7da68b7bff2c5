/*
 * Runs one attempt of a phase on the IO dispatcher and pairs the value with a normalised error.
 * Any exception other than cancellation becomes a message.
 */
package com.callalor.tv.erictvinstaller.iptv

import java.util.concurrent.CancellationException

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun <T> appRootXtreamStartupSyncRunBootstrapPhaseWithRetry2PhaseResult1(
    lastValue: Ref.ObjectRef<T?>,
    errorOf: (T?) -> String?,
    defaultError: String,
    block: suspend ((Float) -> Unit) -> T,
    subProgressUpdater: (Float) -> Unit
): Pair<T?, String?> = try {
    val value = withContext(Dispatchers.IO) {
        appRootXtreamStartupSyncRunBootstrapPhaseWithRetry2PhaseResult1Value1(block, subProgressUpdater)
    }
    lastValue.element = value
    // Blank error text counts as success, so "  " becomes null.
    value to errorOf(value)?.trim()?.ifBlank { null }
} catch (e: CancellationException) {
    throw e
} catch (e: Throwable) {
    // No value is returned, and the error falls back to defaultError when the message is blank.
    null to (e.message?.trim()?.ifBlank { null } ?: defaultError)
}
