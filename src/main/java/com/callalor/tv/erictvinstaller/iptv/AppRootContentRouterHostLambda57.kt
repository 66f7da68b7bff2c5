/*
 * Makes a no-argument function that calls handleLiveFinishCallback with the stored callback.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda57(
    @JvmField val function: Function0<Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function0<Any?>): AppRootContentRouterHostLambda57 {
            return AppRootContentRouterHostLambda57(function)
        }
    }

    /**
     * The callback is handed over uncalled, and the handler's result is returned.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleLiveFinishCallback(function)
    }
}
