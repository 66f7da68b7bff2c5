/*
 * Binds AppRootPosterActions so a PosterEntry passed in reaches handleLivePosterEntry with those
 * actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda31(
    @JvmField val actions: AppRootPosterActions
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda31 {
            return AppRootContentRouterHostLambda31(actions)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterEntry(actions, arg1 as PosterEntry)
    }
}
