/*
 * A timeshift player key event: a sequence number, the Compose key and event type, plus an
 * optional raw code.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType

data class TimeshiftPlayerKeyCommand(
    val sequence: Int,
    val key: Key,
    val type: KeyEventType,
    /** Raw `android.view.KeyEvent` code. */
    val nativeKeyCode: Int = 0,
)
