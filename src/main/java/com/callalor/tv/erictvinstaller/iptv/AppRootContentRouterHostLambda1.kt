/*
 * Wraps a stored two-argument callback so a ContentType and a Boolean reach
 * handleRootContentTypeToggle together with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda1(
    @JvmField val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function2<Any?, Any?, Any?>): AppRootContentRouterHostLambda1 {
            return AppRootContentRouterHostLambda1(function)
        }
    }

    /**
     * Either cast throws on null or on a value of another type.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootContentTypeToggle(function, arg1 as ContentType, arg2 as Boolean)
    }
}
