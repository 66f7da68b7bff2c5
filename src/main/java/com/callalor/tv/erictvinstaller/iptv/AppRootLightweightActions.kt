/*
 * Returns true only when playStore is false, so the default gives false.
 */
package com.callalor.tv.erictvinstaller.iptv

fun ericLauncherAvailable(playStore: Boolean = true): Boolean {
    return !playStore
}
