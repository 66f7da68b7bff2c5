/*
 * Draws a full-screen placeholder overlay with a title, a message and a fixed note, and closes
 * through the caller's onClose callback. Back is caught on two paths: BackHandler covers the
 * system back dispatcher, while a preview key listener on the focusable root box sees a remote's
 * Back key-down first. The caller owns whether the screen is shown; the composable keeps no state
 * beyond its remembered strings.
 */
package com.callalor.tv.erictvinstaller

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun ComingSoonScreen(
    title: String,
    message: String,
    onClose: () -> Unit
) {
    val safeTitle = remember(title) { title }
    val safeMessage = remember(message) { message }
    // Sends the activity's back dispatch to onClose for as long as this composable stays in the
    // composition.
    BackHandler(onBack = onClose)

    // The 0xCC alpha on black dims whatever lies behind the overlay but leaves it faintly visible.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xCC000000))
            .onPreviewKeyEvent { event ->
                if (event.type == KeyEventType.KeyDown && event.key == Key.Back) {
                    // Only key-down closes the screen. Returning true consumes the event, so no
                    // inner handler receives it, while key-up and every other key fall through
                    // unhandled.
                    onClose()
                    true
                } else {
                    false
                }
            }
            .focusable(),
        contentAlignment = Alignment.Center
    ) {
        // Padding is applied before the width fraction. For example, on a 960dp-wide screen, 960 −
        // 48 = 912dp remains, and 92% of that gives a card about 839dp wide.
        Surface(
            modifier = Modifier
                .padding(24.dp)
                .fillMaxWidth(0.92f),
            shape = RoundedCornerShape(18.dp),
            shadowElevation = 8.dp,
            tonalElevation = 2.dp
        ) {
            Column(
                modifier = Modifier
                    .background(Color(0xFF0E2237))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
                horizontalAlignment = Alignment.Start
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = safeTitle,
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.Bold
                    )
                    // SpaceBetween pushes this block to the right edge, opposite the title.
                    LauncherRetourBlock()
                }

                Spacer(Modifier.height(8.dp))

                Text(
                    text = safeMessage,
                    color = Color.White,
                    style = MaterialTheme.typography.bodyLarge
                )
                // This note is fixed text, shown under the caller's message every time the screen
                // appears.
                Text(
                    text = "Vous pourrez ajouter les images sur votre serveur et on activera ce guide ensuite.",
                    color = Color(0xFFB9D1E8),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }
}
