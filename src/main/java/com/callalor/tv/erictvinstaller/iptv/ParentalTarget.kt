/*
 * Data-class equality covers domain, id and title, so two targets with different titles are
 * unequal.
 */
package com.callalor.tv.erictvinstaller.iptv

data class ParentalTarget(
    val domain: ParentalDomain,
    val id: String,
    val title: String
)
