/*
 * Pairs a manifest version number with remote items keyed by string.
 */
package com.callalor.tv.erictvinstaller

data class RemoteManifest(
    val manifestVersion: Long,
    val items: Map<String, RemoteItem>
)
