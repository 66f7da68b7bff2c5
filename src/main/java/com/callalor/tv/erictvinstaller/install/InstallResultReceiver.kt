/*
 * Handles PackageInstaller status broadcasts and turns each outcome into feedback for the user.
 * Intents without a status extra are ignored. A pending-user-action status launches the system
 * confirmation activity carried in the intent. Success shows a short toast, and every other status
 * is logged and shown with its code and message. The receiver keeps no state, so each broadcast is
 * handled on its own.
 */
package com.callalor.tv.erictvinstaller.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log
import android.widget.Toast

class InstallResultReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Without this guard, the STATUS_FAILURE default below would turn any broadcast that lacks
        // a status into a failure toast.
        if (!intent.hasExtra(PackageInstaller.EXTRA_STATUS)) return

        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE
        )
        // A missing message becomes an empty string, so the failure log and toast still format.
        val msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: ""

        when (status) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Android 13 (TIRAMISU) added the typed getParcelableExtra, and older releases
                // need the deprecated untyped form.
                val confirmIntent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }

                if (confirmIntent != null) {
                    // The receiver's context is not an activity, so starting an activity from it
                    // needs a new task.
                    confirmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    try {
                        context.startActivity(confirmIntent)
                        Log.i("Installer", "Pending user action -> confirmation UI launched")
                    } catch (e: Exception) {
                        Log.e("Installer", "Cannot start confirmation activity", e)
                        Toast.makeText(
                            context,
                            "Confirme l'installation (paramètres > sources inconnues)",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                } else {
                    Log.w("Installer", "STATUS_PENDING_USER_ACTION but no EXTRA_INTENT")
                    Toast.makeText(context, "Confirme l'installation", Toast.LENGTH_LONG).show()
                }
            }

            PackageInstaller.STATUS_SUCCESS -> {
                Log.i("Installer", "Installation OK")
                Toast.makeText(context, "Installation terminée", Toast.LENGTH_SHORT).show()
            }

            else -> {
                Log.e("Installer", "Installation KO: $status / $msg")
                Toast.makeText(
                    context,
                    "Installation impossible ($status) : $msg",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }
}
