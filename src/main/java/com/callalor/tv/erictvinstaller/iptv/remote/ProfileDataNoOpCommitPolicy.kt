/*
 * Two required values, a clear-dirty flag and last successful push time; no defaults.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

data class ProfileDataNoOpCommitPolicy(val canClearDirty: Boolean, val lastSuccessfulPushMs: Long)
