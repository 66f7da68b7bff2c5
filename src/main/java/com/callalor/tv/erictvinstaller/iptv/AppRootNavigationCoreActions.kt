package com.callalor.tv.erictvinstaller.iptv

import android.app.Activity
import android.content.Context

/**
 * Centralise les actions transverses autour de la navigation principale.
 *
 * Ces actions regroupent le retour au launcher et la détection des sections
 * à trois volets sans dupliquer cette logique dans le routeur des sections.
 */
class AppRootNavigationCoreActions(
    private val context: Context
) {
    /**
     * Renvoie l'application vers le launcher système.
     */
    fun returnToLauncher() {
        // Any exception from moveTaskToBack is swallowed and ignored.
        runCatching {
            // A non-Activity context makes this a silent no-op.
            val activity = context as? Activity ?: return
            activity.moveTaskToBack(true)
        }
    }

    /**
     * Indique si une section utilise le layout à trois volets.
     */
    fun isThreePane(section: Section): Boolean {
        // Every other section uses a single-pane layout.
        return section == Section.TV ||
            section == Section.RADIO ||
            section == Section.PROGRAMS_TV ||
            section == Section.VOD ||
            section == Section.SERIES
    }

}
