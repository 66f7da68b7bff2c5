/*
 * Wraps a stored two-argument callback so a ContentType and a database StreamEntity reach
 * handleLiveStreamEntity with it.
 */
package com.callalor.tv.erictvinstaller.iptv

import com.callalor.tv.erictvinstaller.iptv.db.StreamEntity

class AppRootContentRouterHostLambda35(
    @JvmField val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function2<Any?, Any?, Any?>): AppRootContentRouterHostLambda35 {
            return AppRootContentRouterHostLambda35(function)
        }
    }

    /**
     * The ContentType must come first and the StreamEntity second, and both casts throw on null.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveStreamEntity(function, arg1 as ContentType, arg2 as StreamEntity)
    }
}
