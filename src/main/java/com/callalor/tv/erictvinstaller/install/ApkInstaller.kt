/*
 * Wraps the platform's APK install path: a check and a settings shortcut for the unknown-sources
 * permission, and a session install. The outcome of that install is not returned; it is delivered
 * later to InstallResultReceiver.
 */
package com.callalor.tv.erictvinstaller.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File

/** Installs APK files through a PackageInstaller session; InstallResultReceiver answers its result. */
object ApkInstaller {
    /**
     * Before Android 8.0 there is no per-app permission to request, so the answer there is always
     * true.
     */
    fun canInstallUnknownApps(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    fun openUnknownAppsSettings(context: Context) {
        val intent = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}"))
        } else {
            Intent(Settings.ACTION_SECURITY_SETTINGS)
        }
        // NEW_TASK lets a context that is not an activity start the settings screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Some TV builds have no per-app screen; the general security screen is the fallback.
        runCatching { context.startActivity(intent) }.onFailure {
            context.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    /** Writes [file] into a new install session and commits it; returns the session id. */
    fun installApk(context: Context, file: File): Int {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        // The size hint comes from the file itself.
        params.setSize(file.length())
        val sessionId = installer.createSession(params)
        installer.openSession(sessionId).use { session ->
            file.inputStream().use { input ->
                session.openWrite(file.name, 0, file.length()).use { out ->
                    input.copyTo(out)
                    // fsync makes the written bytes durable before the session is committed.
                    session.fsync(out)
                }
            }
            // From Android 12 a PendingIntent must declare its mutability; it is mutable here so
            // the installer can add its status extras to the result intent.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
            // Using the session id as the request code gives each session its own PendingIntent,
            // rather than one shared intent that FLAG_UPDATE_CURRENT would overwrite.
            val callback = PendingIntent.getBroadcast(
                context, sessionId, Intent(context, InstallResultReceiver::class.java), flags,
            )
            session.commit(callback.intentSender)
        }
        // The id is returned as soon as commit is called; success or failure arrives only through
        // the broadcast.
        return sessionId
    }
}
