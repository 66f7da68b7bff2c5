/*
 * Wraps a stored two-argument callback so a ContentType and a Boolean reach
 * handleContentTypeToggle together with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda111(
    @JvmField val function: Function2<Any?, Any?, Any?>
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function2<Any?, Any?, Any?>): AppRootContentRouterHostLambda111 {
            return AppRootContentRouterHostLambda111(function)
        }
    }

    /**
     * The handler's result is returned unchanged, and a wrong argument type throws at the cast.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleContentTypeToggle(function, arg1 as ContentType, arg2 as Boolean)
    }
}
