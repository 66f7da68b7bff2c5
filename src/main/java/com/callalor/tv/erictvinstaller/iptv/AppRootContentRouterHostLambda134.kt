/*
 * Binds an AppRootXtreamConnection so a String passed in reaches handleCatalogConnectionText with
 * that connection.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda134(
    @JvmField val connection: AppRootXtreamConnection
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(connection: AppRootXtreamConnection): AppRootContentRouterHostLambda134 {
            return AppRootContentRouterHostLambda134(connection)
        }
    }

    /**
     * A null argument fails the String cast and throws.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogConnectionText(connection, arg1 as String)
    }
}
