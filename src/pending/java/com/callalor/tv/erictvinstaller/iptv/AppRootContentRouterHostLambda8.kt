/*
 * Binds an AppRootCategoryParentalController so a ContentType and a String reach
 * handleRootParentalTextConfirm with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda8(
    @JvmField val controller: AppRootCategoryParentalController
) : Function2<Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda8 {
            return AppRootContentRouterHostLambda8(controller)
        }
    }

    /**
     * The ContentType must come first and the text second, and both casts throw on null.
     */
    override fun invoke(arg1: Any?, arg2: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootParentalTextConfirm(controller, arg1 as ContentType, arg2 as String)
    }
}
