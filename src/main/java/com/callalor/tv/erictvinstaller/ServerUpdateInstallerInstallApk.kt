/*
 * Hands a downloaded APK file to ApkInstaller, using the caller's activity context.
 */
package com.callalor.tv.erictvinstaller

import android.content.Context

import com.callalor.tv.erictvinstaller.install.ApkInstaller

import java.io.File

internal fun installApkFromFile(activityContext: Context, file: File) {
    ApkInstaller.installApk(activityContext, file)
}
