package com.callalor.tv.erictvinstaller.iptv.remote

import org.json.JSONObject

/** Holds the server's answer to the last DNS-state heartbeat, per subscription. */
object PlayingStateStore {
    private val responses = HashMap<String, Pair<Long, JSONObject>>()

    @Synchronized
    fun onHeartbeatResponse(body: JSONObject, subscriptionId: String) {
        responses[subscriptionId] = System.currentTimeMillis() to body
    }
}
