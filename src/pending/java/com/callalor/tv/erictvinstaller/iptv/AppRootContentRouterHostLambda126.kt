/*
 * Binds AppRootPosterActions so a Boolean and a no-argument function reach handleCatalogPosterGate
 * with those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda126(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda126 {
            return AppRootContentRouterHostLambda126(actions)
        }
    }

    /**
     * The Function0 cast checks only the interface, and the function is handed over without being
     * called here.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogPosterGate(actions, arg1 as Boolean, arg2 as Function0<Any?>)
    }
}
