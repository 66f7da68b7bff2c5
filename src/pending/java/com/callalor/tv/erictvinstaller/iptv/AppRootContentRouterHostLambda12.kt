/*
 * Binds AppRootPosterActions so two Ints reach handleRootPosterRange with those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda12(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda12 {
            return AppRootContentRouterHostLambda12(actions)
        }
    }

    /**
     * The Ints keep their order, so invoke(0, 20) passes 0 and then 20 to the handler.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootPosterRange(actions, arg1 as Int, arg2 as Int)
    }
}
