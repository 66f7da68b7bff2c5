/*
 * Holds a one-argument function but exposes itself as a no-argument function that calls
 * handleDeferredCallback.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda102(
    @JvmField val function: Function1<Any?, Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda102 {
            return AppRootContentRouterHostLambda102(function)
        }
    }

    /**
     * No argument is supplied here, and the stored function is handed over uncalled.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleDeferredCallback(function)
    }
}
