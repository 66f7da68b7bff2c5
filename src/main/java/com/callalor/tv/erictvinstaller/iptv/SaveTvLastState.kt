/*
 * Forwards a profile's last TV state to TvLastStateStore using this Context.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context

internal fun Context.saveTvLastState(activeUserProfileId: String, state: TvLastState) {
    TvLastStateStore.save(this, activeUserProfileId, state)
}
