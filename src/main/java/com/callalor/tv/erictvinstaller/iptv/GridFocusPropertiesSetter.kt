/*
 * Builds a focus-properties block that lets an element take focus only while groups are hidden.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.focus.FocusProperties

private class GridFocusPropertiesSetter(
    private val showGroups: Boolean,
) : (FocusProperties) -> Unit {
    override fun invoke(fp: FocusProperties) {
        fp.canFocus = !showGroups
    }
}
