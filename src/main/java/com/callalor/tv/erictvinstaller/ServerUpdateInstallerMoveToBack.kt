package com.callalor.tv.erictvinstaller

import android.app.Activity
import android.content.Context

import com.callalor.tv.erictvinstaller.install.ApkInstaller

import kotlinx.coroutines.delay

/** Décale l’activité au background pour afficher l’écran « Installer des applis inconnues ». */
internal suspend fun moveToBackAndOpenUnknownAppsSettings(activityContext: Context) {
    (activityContext as? Activity)?.moveTaskToBack(false)
    // Non-Activity contexts skip the move but still wait 150 ms and open the settings screen.
    delay(150)
    ApkInstaller.openUnknownAppsSettings(activityContext)
}
