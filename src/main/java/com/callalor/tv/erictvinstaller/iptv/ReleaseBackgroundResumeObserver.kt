/*
 * Tears down background-resume handling when a Compose effect leaves. It cancels any pending
 * resume job, detaches the lifecycle observer, and unregisters the activity lifecycle callbacks
 * when they exist.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.app.Application
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.Job

/** DisposableEffectResult qui annule la reprise en arrière-plan et retire les observateurs de cycle de vie. */
internal class ReleaseBackgroundResumeObserver(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val activityCallbacks: Application.ActivityLifecycleCallbacks?,
    private val backgroundResumeJobState: MutableState<Job?>,
    private val activity: Activity?,
) : DisposableEffectResult {
    override fun dispose() {
        // Cancel before clearing so a running job stops, and clearing lets readers of the state
        // see that no resume is pending.
        backgroundResumeJobState.value?.cancel()
        backgroundResumeJobState.value = null
        lifecycleOwner.lifecycle.removeObserver(observer)
        // Unregistration is skipped when either the callbacks or the activity is null.
        activityCallbacks?.let { callbacks ->
            activity?.application?.unregisterActivityLifecycleCallbacks(callbacks)
        }
    }
}
