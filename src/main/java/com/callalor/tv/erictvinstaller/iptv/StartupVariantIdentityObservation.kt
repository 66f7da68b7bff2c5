/*
 * Pairs a cached variant with the startup identity verdict reached for it.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupVariantIdentityObservation(
    val variant: TmdbCachedVariant,
    val verdict: StartupWorkIdentityVerdict,
)
