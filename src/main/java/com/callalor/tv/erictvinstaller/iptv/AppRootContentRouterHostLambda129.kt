/*
 * Binds AppRootPosterActions so a ContentType and an Int reach handleCatalogContentTypeIndex, and
 * internal keeps the class inside its module.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda129(
    @JvmField val actions: AppRootPosterActions
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda129 {
            return AppRootContentRouterHostLambda129(actions)
        }
    }

    /**
     * The Int cast throws on null, so an index must be supplied.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogContentTypeIndex(actions, arg1 as ContentType, arg2 as Int)
    }
}
