/*
 * Login phase: it runs the login check and ignores progress.
 */
package com.callalor.tv.erictvinstaller.iptv

internal suspend fun appRootXtreamStartupSyncFullLoginAndSync3(api: XtreamApi, progress: (Float) -> Unit): XtreamLoginResult = api.loginCheckResult()
