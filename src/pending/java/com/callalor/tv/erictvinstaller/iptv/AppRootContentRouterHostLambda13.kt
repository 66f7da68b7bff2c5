/*
 * Binds AppRootPosterActions so a PosterEntry passed in reaches handleRootPosterEntryFocus with
 * those actions.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda13(
    @JvmField val actions: AppRootPosterActions
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda13 {
            return AppRootContentRouterHostLambda13(actions)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootPosterEntryFocus(actions, arg1 as PosterEntry)
    }
}
