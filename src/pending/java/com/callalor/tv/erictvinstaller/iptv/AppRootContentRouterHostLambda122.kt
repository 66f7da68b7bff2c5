/*
 * Binds AppRootPosterActions so two Ints reach handleCatalogPosterRange with those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda122(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda122 {
            return AppRootContentRouterHostLambda122(actions)
        }
    }

    /**
     * The Ints keep their order, so invoke(5, 10) passes 5 and then 10 to the handler.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogPosterRange(actions, arg1 as Int, arg2 as Int)
    }
}
