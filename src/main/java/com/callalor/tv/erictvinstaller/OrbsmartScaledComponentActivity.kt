package com.callalor.tv.erictvinstaller

import android.content.Context
import androidx.activity.ComponentActivity

/** Base ComponentActivity applying the Orbsmart S89L configuration before inflation. */
abstract class OrbsmartScaledComponentActivity : ComponentActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Same wrapping as the AppCompat base, before super, so inflation sees it.
        super.attachBaseContext(OrbsmartS89lDisplayScale.wrap(newBase))
    }
}
