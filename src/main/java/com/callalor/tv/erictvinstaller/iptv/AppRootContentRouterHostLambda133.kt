/*
 * Binds an AppRootXtreamConnection into a no-argument function that calls handleCatalogConnection
 * with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda133(
    @JvmField val connection: AppRootXtreamConnection
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(connection: AppRootXtreamConnection): AppRootContentRouterHostLambda133 {
            return AppRootContentRouterHostLambda133(connection)
        }
    }

    /**
     * Every call reuses the same connection object held in the field.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleCatalogConnection(connection)
    }
}
