/*
 * Films phase: it primes the VOD catalog with forwarded progress, and the returned string serves
 * as the error text.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.sync.XtreamRepository

internal suspend fun primeStartupVodCatalog(repo: XtreamRepository, progress: (Float) -> Unit): String = repo.primeStartupCatalog(ContentType.VOD, progress)
