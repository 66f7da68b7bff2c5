package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.callalor.tv.erictvinstaller.OrbsmartScaledComponentActivity
import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository
import kotlinx.coroutines.launch

/**
 * Activité du lecteur IPTV : précharge la lecture UHD, affiche [AppRoot] et surveille la lecture
 * vidéo pour garder l'écran allumé.
 */
class IptvMainActivity : OrbsmartScaledComponentActivity() {
    /** Dernier instant (elapsedRealtime) où une session vidéo VLC était audible. */
    @Volatile
    var playTvLastVideoPlayingAtMs: Long = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prewarmUhdPlayback()
        setContent { AppRoot(activity = this) }
        lifecycleScope.launch { watchPlayTvKeepScreen(this@IptvMainActivity) }
    }

    companion object {
        /** Replanifie les synchronisations périodiques du catalogue après un changement de compte. */
        fun rescheduleBackgroundSyncAfterAccountChange(context: Context) {
            XtreamRepository.rescheduleBackgroundSync(context)
        }
    }
}
