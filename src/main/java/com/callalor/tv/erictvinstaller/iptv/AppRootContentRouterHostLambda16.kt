/*
 * Wraps a stored one-argument callback so a chosen Section is routed, with that callback, to
 * handleRootSection.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda16(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda16 {
            return AppRootContentRouterHostLambda16(function)
        }
    }

    /**
     * A null or non-Section argument throws at the cast.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootSection(function, arg1 as Section)
    }
}
