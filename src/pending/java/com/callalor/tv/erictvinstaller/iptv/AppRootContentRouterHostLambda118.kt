/*
 * Binds an AppRootCategoryParentalController into a no-argument function that calls
 * handleCatalogParentalDismiss with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda118(
    @JvmField val controller: AppRootCategoryParentalController
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda118 {
            return AppRootContentRouterHostLambda118(controller)
        }
    }

    /**
     * Every invocation passes the same controller held in the field.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleCatalogParentalDismiss(controller)
    }
}
