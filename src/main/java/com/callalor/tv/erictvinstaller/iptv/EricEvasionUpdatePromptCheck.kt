/*
 * Passes fetchAppUpdatePrompt to runEricEvasionUpdateCheckSingleFlight and calls onPromptReady
 * only when the result carries a prompt.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

internal suspend fun checkEricEvasionUpdatePrompt(
    context: Context,
    preferences: SharedPreferences,
    onPromptReady: (AppUpdatePrompt) -> Unit
) {
    val result = runEricEvasionUpdateCheckSingleFlight(context, preferences, ::fetchAppUpdatePrompt)
    // Null means nothing to show.
    val prompt = result.prompt ?: return
    onPromptReady(prompt)
}
