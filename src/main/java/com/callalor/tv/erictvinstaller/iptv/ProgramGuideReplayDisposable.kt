package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.DisposableEffectResult

import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.Job

/** On dispose, invalidates pending program-guide replay results and cancels the in-flight replay job. */
internal class ProgramGuideReplayDisposable(
    private val programGuideReplayGeneration: AtomicInteger,
    private val programGuideReplayJob: AtomicReference<Job?>,
) : DisposableEffectResult {
    override fun dispose() {
        // The generation is bumped before cancelling, so a job finishing between these steps still
        // discards its result.
        programGuideReplayGeneration.incrementAndGet()
        // getAndSet(null) clears the reference so the same job is never cancelled twice.
        val stale = programGuideReplayJob.getAndSet(null)
        stale?.cancel()
    }
}
