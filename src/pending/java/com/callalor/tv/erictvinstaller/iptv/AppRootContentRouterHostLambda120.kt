/*
 * Binds an AppRootCategoryParentalController so a ContentType passed in reaches
 * handleCatalogParentalContentType with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda120(
    @JvmField val controller: AppRootCategoryParentalController
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda120 {
            return AppRootContentRouterHostLambda120(controller)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogParentalContentType(controller, arg1 as ContentType)
    }
}
