/*
 * Groups the focus handlers and profile action handlers so they travel as one value.
 */
package com.callalor.tv.erictvinstaller.iptv

internal data class StartupChooserInteractionHandlers(
    val focusHandlers: StartupFocusHandlers,
    val profileActionHandlers: StartupProfileActionHandlers
)
