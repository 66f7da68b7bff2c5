/*
 * Handles a key event for an info panel. Only D-pad down is acted on. For that key it first tries
 * to move focus down, and falls back to the supplied infoKeyScroll handler when focus did not
 * move.
 */
package com.callalor.tv.erictvinstaller.iptv

private class PlayerInfoFocusKeyHandler(
    private val columnScope: androidx.compose.foundation.layout.ColumnScope,
    private val infoKeyScroll: (androidx.compose.ui.input.key.KeyEvent) -> Boolean,
    private val infoFocusManager: androidx.compose.ui.focus.FocusManager
) : (androidx.compose.ui.input.key.KeyEvent) -> Boolean {
    override fun invoke(event: androidx.compose.ui.input.key.KeyEvent): Boolean =
            with(event.nativeKeyEvent.keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN) {
                this.takeIf { it }
                    ?.let {
                        val handledDown = with(true) {
                            this.takeIf { it }
                                ?.let {
                                    // Focus moves only on key-down, so a key-up of D-pad down
                                    // yields false here and goes on to infoKeyScroll.
                                    with(event.nativeKeyEvent.action ==
                                            android.view.KeyEvent.ACTION_DOWN) { this }
                                        .takeIf { it }
                                        ?.let {
                                            // A moveFocus call that throws counts as focus not
                                            // moved, rather than escaping the handler.
                                            runCatching {
                                                this@PlayerInfoFocusKeyHandler.infoFocusManager.moveFocus(
                                                    androidx.compose.ui.focus.FocusDirection.Down
                                                )
                                            }.getOrDefault(false)
                                        }
                                }
                                ?: false
                        }
                        // Example: if focus moves, the result is true; if nothing focusable lies
                        // below, infoKeyScroll decides.
                        handledDown.takeIf { it }
                            ?.let { true }
                            ?: this@PlayerInfoFocusKeyHandler.infoKeyScroll(event)
                    }
                    ?: false
            }
}
