/*
 * Holds a start mode and a group id, each optional at construction.
 */
package com.callalor.tv.erictvinstaller.iptv

data class TvStartDestination(
    val mode: String = "",
    val groupId: String = ""
)
