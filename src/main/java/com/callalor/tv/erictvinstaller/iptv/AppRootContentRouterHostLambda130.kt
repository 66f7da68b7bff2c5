/*
 * Binds AppRootPosterActions so a poster entry, its cached info and its cached artwork reach
 * handleCatalogPosterDetails in that order.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class AppRootContentRouterHostLambda130(
    @JvmField val actions: AppRootPosterActions
) : Function3<Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootPosterActions): AppRootContentRouterHostLambda130 {
            return AppRootContentRouterHostLambda130(actions)
        }
    }

    /**
     * All three casts are to non-null types, so a null cache value throws before the handler runs.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogPosterDetails(actions, arg1 as PosterEntry, arg2 as VodInfoCache.CachedInfo, arg3 as CatalogArtworkCache.CachedArtwork)
    }
}
