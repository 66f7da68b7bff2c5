/*
 * Wraps a stored one-argument callback so an XtreamCategory passed in reaches handleLiveCategory
 * with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda28(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda28 {
            return AppRootContentRouterHostLambda28(function)
        }
    }

    /**
     * Throws if the argument is null or not an XtreamCategory.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveCategory(function, arg1 as XtreamCategory)
    }
}
