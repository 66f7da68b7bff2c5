/*
 * Binds an AppRootCategoryParentalController so a ContentType passed in reaches
 * handleCatalogParentalContentTypeReset with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda121(
    @JvmField val controller: AppRootCategoryParentalController
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda121 {
            return AppRootContentRouterHostLambda121(controller)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogParentalContentTypeReset(controller, arg1 as ContentType)
    }
}
