/*
 * Marks an account-login database reset by calling DatabaseResetEpoch.bump().
 */
package com.callalor.tv.erictvinstaller.iptv

private suspend fun applyAccountLoginDatabaseReset() {
    DatabaseResetEpoch.bump()
}
