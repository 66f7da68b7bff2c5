package com.callalor.tv.erictvinstaller

import android.content.Context
import androidx.appcompat.app.AppCompatActivity

/** Base AppCompatActivity applying the Orbsmart S89L configuration before inflation. */
abstract class OrbsmartScaledAppCompatActivity : AppCompatActivity() {
    override fun attachBaseContext(newBase: Context) {
        // Wrapped before super so AppCompat and inflated layouts use the scaled configuration.
        super.attachBaseContext(OrbsmartS89lDisplayScale.wrap(newBase))
    }
}
