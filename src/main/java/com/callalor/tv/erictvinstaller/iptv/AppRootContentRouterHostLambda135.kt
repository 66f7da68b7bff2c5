/*
 * Wraps a stored one-argument callback so a Section passed in reaches handleCatalogSectionSwitch
 * together with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda135(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda135 {
            return AppRootContentRouterHostLambda135(function)
        }
    }

    /**
     * Throws when the argument is null or not a Section.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogSectionSwitch(function, arg1 as Section)
    }
}
