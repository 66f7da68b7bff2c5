/*
 * Binds an AppRootCategoryParentalController into a no-argument function that calls
 * handleRootParentalDismiss with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda7(
    @JvmField val controller: AppRootCategoryParentalController
) : Function0<Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda7 {
            return AppRootContentRouterHostLambda7(controller)
        }
    }

    /**
     * Every invocation passes the same controller held in the field.
     */
    override fun invoke(): Any? {
        return AppRootContentRouterHostKt.handleRootParentalDismiss(controller)
    }
}
