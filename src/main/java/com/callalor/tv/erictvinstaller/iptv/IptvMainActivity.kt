package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.lifecycle.lifecycleScope
import com.callalor.tv.erictvinstaller.OrbsmartScaledComponentActivity
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileSyncV2Manager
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

    /** Au premier plan : cycle de synchro v2 des profils et familles, puis le cycle périodique jusqu'à onStop. */
    override fun onStart() {
        super.onStart()
        ProfileSyncV2Manager.onAppForeground(this)
    }

    override fun onStop() {
        ProfileSyncV2Manager.onAppBackground()
        super.onStop()
    }

    companion object {
        /** Replanifie les synchronisations périodiques du catalogue après un changement de compte. */
        fun rescheduleBackgroundSyncAfterAccountChange(context: Context) {
            XtreamRepository.rescheduleBackgroundSync(context)
        }
    }
}
