/*
 * Wraps a stored one-argument callback so a Boolean passed in reaches handleBooleanCallback with
 * it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda91(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda91 {
            return AppRootContentRouterHostLambda91(function)
        }
    }

    /**
     * Throws at the cast on null or on a non-Boolean value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleBooleanCallback(function, arg1 as Boolean)
    }
}
