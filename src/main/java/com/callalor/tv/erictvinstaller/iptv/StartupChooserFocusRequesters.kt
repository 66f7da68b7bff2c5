/*
 * Supplies one FocusRequester per focus target on the startup chooser screen. Each requester must
 * be attached with Modifier.focusRequester before requestFocus is called on it.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.focus.FocusRequester

internal class StartupChooserFocusRequesters {
    val root = FocusRequester()
    val profile = FocusRequester()
    val launcherButton = FocusRequester()
    val accountButton = FocusRequester()
    val subscriptionsButton = FocusRequester()
    val dnsButton = FocusRequester()
    val internetButton = FocusRequester()
}

@Composable
internal fun rememberStartupChooserFocusRequesters(): StartupChooserFocusRequesters = remember {
    StartupChooserFocusRequesters()
}
