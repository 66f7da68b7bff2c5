package com.callalor.tv.erictvinstaller

import androidx.compose.ui.graphics.Color

// -----------------------------
// UI model for version status
// -----------------------------
data class VersionStatus(
    val text: String,
    val color: Color
)
