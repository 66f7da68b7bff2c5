/*
 * Makes a no-argument function that calls handleNestedCallback with the stored callback.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda55(
    @JvmField val function: Function0<Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function0<Any?>): AppRootContentRouterHostLambda55 {
            return AppRootContentRouterHostLambda55(function)
        }
    }

    /**
     * The callback is handed over uncalled, and the handler's result is returned.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleNestedCallback(function)
    }
}
