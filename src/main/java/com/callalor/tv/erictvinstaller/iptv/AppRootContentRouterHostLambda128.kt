/*
 * Turns a stored no-argument callback into a function that calls handleCatalogCallback with it
 * when invoked.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda128(
    @JvmField val function: Function0<Any?>
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(function: Function0<Any?>): AppRootContentRouterHostLambda128 {
            return AppRootContentRouterHostLambda128(function)
        }
    }

    /**
     * The handler's return value is passed back as is.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleCatalogCallback(function)
    }
}
