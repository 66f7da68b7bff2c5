/*
 * Binds an AppRootXtreamConnection into a no-argument function that runs handleLiveConnection with
 * it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda24(
    @JvmField val connection: AppRootXtreamConnection
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(connection: AppRootXtreamConnection): AppRootContentRouterHostLambda24 {
            return AppRootContentRouterHostLambda24(connection)
        }
    }

    /**
     * There is nothing to cast, and the handler's result is returned.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleLiveConnection(connection)
    }
}
