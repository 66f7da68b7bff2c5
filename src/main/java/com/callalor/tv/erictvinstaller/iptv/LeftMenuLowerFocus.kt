/*
 * Holds one value of caller-chosen type T for each of four left-menu neighbour positions.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class LeftMenuLowerFocus<T>(
    val belowProgramsTv: T,
    val belowSportsResults: T,
    val aboveUserGuide: T,
    val aboveSettings: T
)
