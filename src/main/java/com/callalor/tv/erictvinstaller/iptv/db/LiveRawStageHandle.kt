/*
 * Wraps a Long sync id in a data class with value equality.
 */
package com.callalor.tv.erictvinstaller.iptv.db

data class LiveRawStageHandle(val syncId: Long)
