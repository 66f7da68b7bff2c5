/*
 * Three-state identity verdict for a cached variant, visible only within this file.
 */
package com.callalor.tv.erictvinstaller.iptv

private enum class StartupCachedVariantIdentity {
    CONFIRMED,
    CONTRADICTED,
    UNVERIFIED
}
