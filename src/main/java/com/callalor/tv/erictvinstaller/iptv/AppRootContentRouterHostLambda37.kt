/*
 * Wraps a stored two-argument callback so an XtreamStream and an XtreamApi reach
 * handleLiveStreamApi with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda37(
    @JvmField val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function2<Any?, Any?, Any?>): AppRootContentRouterHostLambda37 {
            return AppRootContentRouterHostLambda37(function)
        }
    }

    /**
     * Both casts are to non-null types, so each argument must be present.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveStreamApi(function, arg1 as XtreamStream, arg2 as XtreamApi)
    }
}
