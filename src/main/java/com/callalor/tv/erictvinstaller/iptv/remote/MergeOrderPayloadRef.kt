/*
 * Wraps a ProfileDataSyncManager so mergeOrderPayload can be passed as a two-JSONObject function
 * value.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

internal class MergeOrderPayloadRef(
    private val manager: ProfileDataSyncManager
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(first: JSONObject, second: JSONObject): Unit = manager.mergeOrderPayload(first, second)
}
