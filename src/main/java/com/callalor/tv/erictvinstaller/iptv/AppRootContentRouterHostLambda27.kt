/*
 * Binds an AppRootXtreamConnection so a String passed in reaches handleLiveConnectionText with
 * that connection.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda27(
    @JvmField val connection: AppRootXtreamConnection
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(connection: AppRootXtreamConnection): AppRootContentRouterHostLambda27 {
            return AppRootContentRouterHostLambda27(connection)
        }
    }

    /**
     * Throws at the cast on a null or non-String argument.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveConnectionText(connection, arg1 as String)
    }
}
