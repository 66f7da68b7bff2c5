/*
 * Forwards a status message unchanged to the given callback.
 */
package com.callalor.tv.erictvinstaller

internal fun reportMainStatus(onStatus: (String) -> Unit, message: String) {
    onStatus(message)
}
