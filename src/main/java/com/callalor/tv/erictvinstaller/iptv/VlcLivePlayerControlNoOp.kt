/*
 * Function object that ignores its interval argument and always returns null.
 */
package com.callalor.tv.erictvinstaller.iptv

private object VlcLivePlayerControlNoOp : (Long) -> Nothing? {
    override fun invoke(intervalMs: Long): Nothing? = null
}
