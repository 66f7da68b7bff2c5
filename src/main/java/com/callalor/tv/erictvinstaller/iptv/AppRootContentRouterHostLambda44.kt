/*
 * Binds a Compose MutableState so an XtreamSeriesDetails value passed in reaches
 * handleLiveSeriesDetailsState with that state.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

class AppRootContentRouterHostLambda44(
    @JvmField val state: MutableState<Any?>
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: MutableState<Any?>): AppRootContentRouterHostLambda44 {
            return AppRootContentRouterHostLambda44(state)
        }
    }

    /**
     * A null argument throws at the cast because the target type is non-null.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLiveSeriesDetailsState(state, arg1 as XtreamSeriesDetails)
    }
}
