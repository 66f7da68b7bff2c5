/*
 * Wraps a stored one-argument callback so a String passed in reaches handleLiveTextCallback with
 * it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda53(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda53 {
            return AppRootContentRouterHostLambda53(function)
        }
    }

    /**
     * Throws at the cast on null or on a non-String value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveTextCallback(function, arg1 as String)
    }
}
