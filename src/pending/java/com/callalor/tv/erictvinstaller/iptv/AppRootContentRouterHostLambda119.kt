/*
 * Binds an AppRootCategoryParentalController so a ContentType and a String reach
 * handleCatalogParentalTextConfirm with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda119(
    @JvmField val controller: AppRootCategoryParentalController
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda119 {
            return AppRootContentRouterHostLambda119(controller)
        }
    }

    /**
     * The ContentType must come first and the text second, and both casts throw on null.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleCatalogParentalTextConfirm(controller, arg1 as ContentType, arg2 as String)
    }
}
