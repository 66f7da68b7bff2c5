/*
 * Sets focus properties so pressing Up from index 0 goes to the favorite requester, while every
 * other index keeps default Up movement.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusProperties
import androidx.compose.ui.focus.FocusRequester

private class FavoriteFocusLink(
    private val index: Int,
    private val favoriteRequester: FocusRequester
) : (FocusProperties) -> Unit {
    override fun invoke(properties: FocusProperties) {
        properties.up = if (index == 0) favoriteRequester else FocusRequester.Default
    }
}
