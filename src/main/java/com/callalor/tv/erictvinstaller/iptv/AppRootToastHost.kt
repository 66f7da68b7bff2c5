package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/** Durée d'affichage d'un message (ms). */
private const val TOAST_VISIBLE_MS = 3_500L

/**
 * Message bref de la racine : le texte de [AppRootUiState.toast] en bas de l'écran, effacé après
 * quelques secondes (un nouveau message relance le délai).
 */
@Composable
internal fun BoxScope.AppRootToastHost(uiState: AppRootUiState) {
    val message = uiState.toast?.takeIf { it.isNotBlank() } ?: return
    LaunchedEffect(message) {
        delay(TOAST_VISIBLE_MS)
        if (uiState.toast == message) uiState.toast = null
    }
    Box(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .padding(bottom = 48.dp)
            .background(Color(0xE6202636), RoundedCornerShape(12.dp))
            .padding(horizontal = 20.dp, vertical = 12.dp)
    ) { Text(message, color = Color.White, fontSize = 16.sp) }
}
