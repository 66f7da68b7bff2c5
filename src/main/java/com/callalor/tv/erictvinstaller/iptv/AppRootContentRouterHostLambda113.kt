/*
 * Turns a stored no-argument callback into a new no-argument function that runs handleCallback
 * with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda113(
    @JvmField val function: Function0<Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function0<Any?>): AppRootContentRouterHostLambda113 {
            return AppRootContentRouterHostLambda113(function)
        }
    }

    /**
     * There are no arguments, so nothing is cast here.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleCallback(function)
    }
}
