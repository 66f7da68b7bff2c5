/*
 * Makes a no-argument function that calls handleRootCallback with the stored callback.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda17(
    @JvmField val function: Function0<Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function0<Any?>): AppRootContentRouterHostLambda17 {
            return AppRootContentRouterHostLambda17(function)
        }
    }

    /**
     * Here the callback is passed on, not called, and whether it runs is left to the handler.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleRootCallback(function)
    }
}
