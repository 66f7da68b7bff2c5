/*
 * Binds an AppRootCategoryParentalController so a ContentType passed in reaches
 * handleRootParentalContentType with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda9(
    @JvmField val controller: AppRootCategoryParentalController
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootCategoryParentalController): AppRootContentRouterHostLambda9 {
            return AppRootContentRouterHostLambda9(controller)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleRootParentalContentType(controller, arg1 as ContentType)
    }
}
