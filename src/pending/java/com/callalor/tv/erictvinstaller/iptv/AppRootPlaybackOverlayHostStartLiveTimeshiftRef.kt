package com.callalor.tv.erictvinstaller.iptv

import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

/**
 * Adapts onStartLiveTimeshift into a one-argument function reference; each invoke forwards its
 * Long argument to startLiveTimeshift.
 */
private class AppRootPlaybackOverlayHostStartLiveTimeshiftRef(
    private val onStartLiveTimeshift: (Long) -> Unit,
) : FunctionReferenceImpl(1, Intrinsics.Kotlin::class.java, "startLiveTimeshift", "AppRootPlaybackOverlayHost\$startLiveTimeshift(Lkotlin/jvm/functions/Function1;J)V", 0), Function1<Long, Unit> {
    override fun invoke(p1: Long) {
        startLiveTimeshift(onStartLiveTimeshift, p1)
    }
}
