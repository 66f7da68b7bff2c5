/*
 * Binds AppRootPosterActions so a ContentType, a list and two Ints are handed to
 * handleLivePosterPage.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda21(
    @JvmField val actions: AppRootPosterActions
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda21 {
            return AppRootContentRouterHostLambda21(actions)
        }
    }

    /**
     * Only the outer List type is checked at runtime, and the two Ints keep the order they were
     * received in.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterPage(actions, arg1 as ContentType, arg2 as List<Any?>, arg3 as Int, arg4 as Int)
    }
}
