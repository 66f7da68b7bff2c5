/*
 * Wraps the ColumnScope extension focusSearchHeader as a () -> Boolean, calling it on the captured
 * column with voiceFocus and returning its result.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.ui.focus.FocusRequester

private class FocusSearchHeaderCallback(
    private val column: ColumnScope,
    private val voiceFocus: FocusRequester,
) : () -> Boolean {
    override fun invoke(): Boolean = column.focusSearchHeader(voiceFocus)
}
