/*
 * Holds one person search hit with an optional department, popularity and known works.
 */
package com.callalor.tv.erictvinstaller.iptv

data class PersonSearchCandidate(
    val id: Int,
    val name: String,
    val knownForDepartment: String? = null,
    val popularity: Double = 0.0,
    val knownFor: List<PersonKnownWork> = emptyList()
)
