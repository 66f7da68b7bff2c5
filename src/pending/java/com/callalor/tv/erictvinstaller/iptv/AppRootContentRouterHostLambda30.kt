/*
 * Binds AppRootPosterActions so two Ints reach handleLivePosterRangeFocus with those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda30(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda30 {
            return AppRootContentRouterHostLambda30(actions)
        }
    }

    /**
     * The Ints keep their order, and a null in either position throws at its cast.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterRangeFocus(actions, arg1 as Int, arg2 as Int)
    }
}
