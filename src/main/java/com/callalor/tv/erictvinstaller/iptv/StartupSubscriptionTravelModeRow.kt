/*
 * Draws one clickable text row that shows a subscription's travel mode. The label comes from the
 * busy flag first, then the subscription's travelMode. The row turns white on black text while it
 * holds focus or while focusEnabled is set.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Ligne « Mode voyage » sous la carte d'un abonnement : état servi (oui/non), « envoi… » pendant
 * l'envoi. [focusEnabled] garde la ligne en surbrillance (vérification du compte en cours).
 */
@Composable
fun StartupSubscriptionTravelModeRow(
    subscription: XtreamPlaylist,
    busy: Boolean,
    focusEnabled: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val label = when {
        busy -> "Mode voyage : envoi…"
        // Only an exact true gives "oui"; false and null both fall to "non".
        subscription.travelMode == true -> "Mode voyage : oui"
        else -> "Mode voyage : non"
    }
    val lit = focused || focusEnabled
    // onFocusChanged sits before clickable in the chain, so it sees the focus of the clickable
    // node. Padding comes after background, so the text is inset inside the rounded fill.
    Text(
        label,
        color = if (lit) Color.Black else Color.White,
        fontSize = 13.sp,
        modifier = modifier
            .onFocusChanged { focused = it.isFocused }
            .background(if (lit) Color.White else Color(0xFF24242E), RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
