/*
 * Binds an AppRootCategoryParentalController so a ContentType and an XtreamCategory reach
 * handleCatalogParentalCategory with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda115(
    @JvmField val controller: AppRootCategoryParentalController
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda115 {
            return AppRootContentRouterHostLambda115(controller)
        }
    }

    /**
     * The ContentType must come first and the category second, and both casts throw on null.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogParentalCategory(controller, arg1 as ContentType, arg2 as XtreamCategory)
    }
}
