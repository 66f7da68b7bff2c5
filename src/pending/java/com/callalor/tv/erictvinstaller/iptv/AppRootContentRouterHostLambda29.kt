/*
 * Binds AppRootPosterActions so two Ints reach handleLivePosterRange with those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda29(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda29 {
            return AppRootContentRouterHostLambda29(actions)
        }
    }

    /**
     * The Ints keep their order, so invoke(3, 7) passes 3 and then 7 to the handler.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterRange(actions, arg1 as Int, arg2 as Int)
    }
}
