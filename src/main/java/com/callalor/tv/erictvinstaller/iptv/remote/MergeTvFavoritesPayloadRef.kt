/*
 * Presents ProfileDataSyncManager.mergeTvFavoritesPayload as a function value taking local and
 * remote JSON objects, forwarded in that same order.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

private class MergeTvFavoritesPayloadRef(
    private val receiver: ProfileDataSyncManager
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(local: JSONObject, remote: JSONObject) {
        receiver.mergeTvFavoritesPayload(local, remote)
    }
}
