/*
 * Live and radio phase: the repository gets the progress callback, and the returned string serves
 * as the error text.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

internal suspend fun appRootXtreamStartupSyncFullLoginAndSync7(repo: XtreamRepository, progress: (Float) -> Unit): String = repo.forcePrimeLiveAndRadio(progress)
