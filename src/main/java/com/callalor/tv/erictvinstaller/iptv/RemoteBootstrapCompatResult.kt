/*
 * Holds the applied and remoteManaged flags plus a message.
 */
package com.callalor.tv.erictvinstaller.iptv

data class RemoteBootstrapCompatResult(
    val applied: Boolean,
    val remoteManaged: Boolean,
    val message: String
)
