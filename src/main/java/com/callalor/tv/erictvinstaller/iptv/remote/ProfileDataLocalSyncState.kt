/*
 * Local sync bookkeeping; defaults give zero timestamps and schema, not dirty, not suspended.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataLocalSyncState(val lastPushMs: Long = 0L, val lastPullMs: Long = 0L, val dirty: Boolean = false, val suspended: Boolean = false, val lastPushSchema: Int = 0)
