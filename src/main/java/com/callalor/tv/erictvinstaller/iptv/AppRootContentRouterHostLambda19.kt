/*
 * Binds AppRootPosterActions so an entry with its cached info and artwork reaches
 * handleLivePosterDetails, and internal limits use to the module.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda19(
    @JvmField val actions: AppRootPosterActions
) : Function3<Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda19 {
            return AppRootContentRouterHostLambda19(actions)
        }
    }

    /**
     * The casts are to non-null types, so a null cache value throws before the handler is reached.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePosterDetails(actions, arg1 as PosterEntry, arg2 as VodInfoCache.CachedInfo, arg3 as CatalogArtworkCache.CachedArtwork)
    }
}
