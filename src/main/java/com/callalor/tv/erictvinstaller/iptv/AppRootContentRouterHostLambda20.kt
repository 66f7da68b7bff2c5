/*
 * Binds AppRootPosterActions so a poster entry and a String are handed to
 * handleLivePosterEntryText.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda20(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda20 {
            return AppRootContentRouterHostLambda20(actions)
        }
    }

    /**
     * The order matters: the entry comes first and the text second, and a swapped pair throws at
     * the casts.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterEntryText(actions, arg1 as PosterEntry, arg2 as String)
    }
}
