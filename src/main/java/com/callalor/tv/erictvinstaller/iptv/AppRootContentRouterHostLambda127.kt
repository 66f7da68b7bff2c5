/*
 * Wraps a stored one-argument callback so a Section passed in reaches handleCatalogSection along
 * with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda127(
    @JvmField val function: Function1<Any?, Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function1<Any?, Any?>): AppRootContentRouterHostLambda127 {
            return AppRootContentRouterHostLambda127(function)
        }
    }

    /**
     * Throws at the cast when the argument is null or not a Section.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogSection(function, arg1 as Section)
    }
}
