/*
 * Wraps a stored one-argument callback so an Int passed in reaches handleLiveIntCallback with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda69(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda69 {
            return AppRootContentRouterHostLambda69(function)
        }
    }

    /**
     * Throws at the cast on null or on a non-Int value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveIntCallback(function, arg1 as Int)
    }
}
