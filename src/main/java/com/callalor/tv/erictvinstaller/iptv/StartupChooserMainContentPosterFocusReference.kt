/*
 * Wraps StartupChooserTmdbUiState.onPosterFocusChange as a two-argument function object that
 * forwards each poster click and focus flag to the bound state. The arity, name and signature
 * given to the superclass describe that target.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to StartupChooserTmdbUiState.onPosterFocusChange.
internal class StartupChooserMainContentPosterFocusReference(receiver: StartupChooserTmdbUiState) :
    FunctionReferenceImpl(2, receiver, StartupChooserTmdbUiState::class.java, "onPosterFocusChange", "onPosterFocusChange(Lcom/callalor/tv/erictvinstaller/iptv/StartupPosterClick;Z)V", 0),
    Function2<StartupPosterClick, Boolean, Any?> {
    /**
     * The cast cannot fail, because the constructor only accepts a StartupChooserTmdbUiState as
     * receiver. The call's Unit result satisfies Function2's Any? return type.
     */
    override fun invoke(click: StartupPosterClick, focused: Boolean) {
        (receiver as StartupChooserTmdbUiState).onPosterFocusChange(click, focused)
    }
}
