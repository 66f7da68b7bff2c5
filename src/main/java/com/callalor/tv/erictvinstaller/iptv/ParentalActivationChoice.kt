/*
 * Lists where a parental activation applies: profile, IPTV, or both.
 */
package com.callalor.tv.erictvinstaller.iptv

enum class ParentalActivationChoice {
    PROFILE_ONLY,
    IPTV_ONLY,
    PROFILE_AND_IPTV
}
