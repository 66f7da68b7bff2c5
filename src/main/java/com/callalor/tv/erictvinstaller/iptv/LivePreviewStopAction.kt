/*
 * Packages stopping the live preview as a suspend function value taking a coroutine scope.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.CoroutineScope

internal class LivePreviewStopAction(
    private val runtimeState: AppRootRuntimeStateBundle,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The shared live session state is read at call time, so whichever session is current when
        // invoked is stopped.
        stopLivePreviewSessionNow(runtimeState.sharedLiveSessionState.value)
    }
}
