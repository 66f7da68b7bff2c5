/*
 * Outcome of appRootLaunchPlayback: started, or deferred awaiting the surface or double-connection
 * approval.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class AppRootPlaybackLaunchResult {
    STARTED,
    WAITING_FOR_SURFACE,
    WAITING_FOR_APPROVAL
}
