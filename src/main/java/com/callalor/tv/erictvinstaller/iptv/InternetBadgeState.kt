/*
 * Three-value enum for the internet badge: PENDING, OK and KO.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class InternetBadgeState {
    PENDING,
    OK,
    KO
}
