/*
 * Pairs one subscription's XtreamPlaylist with its source JSON object.
 */
package com.callalor.tv.erictvinstaller.iptv

import org.json.JSONObject

internal data class AccountSubscriptionPayload(
    val playlist: XtreamPlaylist,
    val sourceJson: JSONObject,
)
