/*
 * Auto-sync outcome whose defaults mean nothing restored, nothing pushed, no skip reason.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataAutoSyncResult(val restored: Boolean = false, val pushed: Boolean = false, val skippedReason: String = "", val remoteUpdatedAtMs: Long = 0L)
