/*
 * Binds AppRootPosterActions so a PosterEntry passed in reaches handleRootPosterEntry with those
 * actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda3(
    @JvmField val actions: AppRootPosterActions
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda3 {
            return AppRootContentRouterHostLambda3(actions)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootPosterEntry(actions, arg1 as PosterEntry)
    }
}
