/*
 * Binds AppRootPosterActions so a ContentType, a list and two Ints are handed to
 * handleCatalogPosterPage.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda132(
    @JvmField val actions: AppRootPosterActions
) : Function4<Any?, Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda132 {
            return AppRootContentRouterHostLambda132(actions)
        }
    }

    /**
     * The List cast checks only that arg2 is a List, because element types are erased at runtime.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogPosterPage(actions, arg1 as ContentType, arg2 as List<Any?>, arg3 as Int, arg4 as Int)
    }
}
