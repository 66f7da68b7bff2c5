/*
 * Runs the server update and logs any non-cancellation failure as a warning with a user status
 * message. It then always reports the outcome through onFinished.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context
import android.util.Log

import com.callalor.tv.erictvinstaller.iptv.AppUpdatePrompt

import java.util.concurrent.CancellationException

internal suspend fun startServerUpdate(
    activityContext: Context,
    prompt: AppUpdatePrompt?,
    mainStatus: (String) -> Unit,
    onFinished: (Boolean) -> Unit,
) {
    val result = runCatching {
        ServerUpdateInstaller.run(
            activityContext,
            prompt,
            mainStatus,
        )
    }
    result.exceptionOrNull()?.let { error ->
        if (error is CancellationException) throw error
        Log.w("ServerUpdateInstaller", "Mise a jour serveur impossible", error)
        mainStatus("Mise à jour Nova TV indisponible pour le moment.")
    }
    // A failure maps to false.
    onFinished(result.getOrDefault(false))
}
