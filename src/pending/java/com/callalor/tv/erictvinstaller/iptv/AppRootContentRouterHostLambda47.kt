/*
 * Binds AppRootReplayActions so a stream, a catch-up program, a list, an Int, a Boolean and a Long
 * reach handleLiveReplay in that order.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda47(
    @JvmField val actions: AppRootReplayActions
) : Function6<Any?, Any?, Any?, Any?, Any?, Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(actions: AppRootReplayActions): AppRootContentRouterHostLambda47 {
            return AppRootContentRouterHostLambda47(actions)
        }
    }

    /**
     * All six casts are to non-null types, and the last value must be a boxed Long, since an Int
     * there throws.
     */
    override fun invoke(arg1: Any?, arg2: Any?, arg3: Any?, arg4: Any?, arg5: Any?, arg6: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveReplay(actions, arg1 as XtreamStream, arg2 as XtreamCatchupProgram, arg3 as List<Any?>, arg4 as Int, arg5 as Boolean, arg6 as Long)
    }
}
