/*
 * Binds an AppRootPlaybackUiState so an Int passed in reaches handleLivePlaybackIndex with that
 * state.
 */
package com.callalor.tv.erictvinstaller.iptv

class AppRootContentRouterHostLambda52(
    @JvmField val state: AppRootPlaybackUiState
) : Function1<Any?, Any?> {

    companion object {
        @JvmStatic
        fun create(state: AppRootPlaybackUiState): AppRootContentRouterHostLambda52 {
            return AppRootContentRouterHostLambda52(state)
        }
    }

    /**
     * Throws at the cast on null or on a non-Int value.
     */
    override fun invoke(arg1: Any?): Any? {
        return AppRootContentRouterHostKt.handleLivePlaybackIndex(state, arg1 as Int)
    }
}
