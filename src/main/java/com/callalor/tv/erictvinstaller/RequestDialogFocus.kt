package com.callalor.tv.erictvinstaller

import androidx.compose.ui.focus.FocusRequester

// Helper pour demander le focus du dialog
internal suspend fun requestDialogFocus(dialogRequester: FocusRequester) {
    // Throws if the requester is not attached to a composed node.
    dialogRequester.requestFocus()
}
