/*
 * Holds one reading of four network health flags, published through AppConnectivitySnapshot.
 */
package com.callalor.tv.erictvinstaller.iptv

data class AppConnectivitySample(
    val networkPresent: Boolean,
    val systemValidated: Boolean,
    val resolverRecentSuccess: Boolean,
    val dnsActive: Boolean
)
