/*
 * Binds an AppRootLiveActionController so an XtreamStream and two Strings reach
 * handleLiveStreamAction with it.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda36(
    @JvmField val controller: AppRootLiveActionController
) : Function3<Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(controller: AppRootLiveActionController): AppRootContentRouterHostLambda36 {
            return AppRootContentRouterHostLambda36(controller)
        }
    }

    /**
     * The two Strings keep their positions, so swapping them at the call site silently changes
     * what the handler receives.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveStreamAction(controller, arg1 as XtreamStream, arg2 as String, arg3 as String)
    }
}
