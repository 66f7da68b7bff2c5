/*
 * Wraps a ProfileDataSyncManager as a (JSONObject, JSONObject) -> Unit value that forwards both
 * arguments to chooseNewerPayload.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

internal class ChooseNewerPayloadRef9(
    private val manager: ProfileDataSyncManager
) : (JSONObject, JSONObject) -> Unit {
    override fun invoke(first: JSONObject, second: JSONObject): Unit = manager.chooseNewerPayload(first, second)
}
