/*
 * Draws one profile tile in the startup profile grid and routes remote and touch input to the
 * caller's callbacks. Key events go through NetflixProfileTileKeyListener, built around a 500 ms
 * StartupProfilePressGesture, and touch goes through detectTapGestures, which ignores taps and
 * long presses while loading. A local focused flag, set on every focus change, drives the avatar's
 * selected look and the name's colour. It also calls onGridFocused whenever the tile gains focus.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.callalor.tv.erictvinstaller.R

/**
 * Tuile de profil du portail (avatar, nom, cadenas si le profil a un PIN). OK bref = onClick, OK
 * maintenu = onLongPress (StartupProfilePressGesture, 500 ms) ; holographic ajoute un liseré dégradé,
 * showChildBadge le badge « Enfant ».
 */
@Composable
internal fun NetflixProfileTile(
    profile: UserProfile,
    selected: Boolean,
    showChildBadge: Boolean,
    holographic: Boolean,
    modifier: Modifier = Modifier,
    loading: Boolean = false,
    onLongPress: () -> Unit = {},
    onClick: () -> Unit,
    onGridFocused: () -> Unit,
) {
    // Written only by onFocusChanged below; read by the avatar and the name text.
    var focused by remember { mutableStateOf(false) }
    // remember without keys keeps one gesture object for the whole life of the tile, so
    // recomposition does not replace it.
    val pressGesture = remember { StartupProfilePressGesture(500L) }
    // The keys include loading and both callbacks, so the listener is rebuilt whenever any of them
    // changes and never calls an outdated lambda.
    val keyListener = remember(pressGesture, loading, onLongPress, onClick) {
        NetflixProfileTileKeyListener(pressGesture, loading, onLongPress, onClick)
    }
    // An avatarKey with no match in AVATAR_OPTIONS, including a missing one, falls back to
    // avatar_01.
    val avatarRes = AVATAR_OPTIONS.firstOrNull { it.key == profile.avatarKey }?.resId ?: R.drawable.avatar_01
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .width(132.dp)
            .onFocusChanged {
                // Set on both gain and loss, so the highlight clears when focus moves on.
                focused = it.isFocused
                // Called only on gaining focus, once for each time the tile becomes focused.
                if (it.isFocused) onGridFocused()
            }
            .onPreviewKeyEvent(keyListener)
            .pointerInput(loading, onClick, onLongPress) {
                // While loading is true, taps and long presses do nothing.
                detectTapGestures(
                    onTap = { if (!loading) onClick() },
                    onLongPress = { if (!loading) onLongPress() }
                )
            }
            .focusable(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Box(
            modifier = Modifier
                .then(
                    if (holographic) {
                        // The gradient border uses the tile's 14 dp shape; the 4 dp padding
                        // applied after it keeps the avatar inside the border.
                        Modifier.border(2.dp, Brush.linearGradient(listOf(Color(0xFF72E3FF), Color(0xFFB388FF), Color(0xFFFF80AB))), shape)
                    } else {
                        // Without holographic nothing is added, but the 4 dp padding still
                        // applies, so both kinds of tile have the same size.
                        Modifier
                    }
                )
                .padding(4.dp)
        ) {
            // isSelected follows focus only; the selected parameter changes only the name's
            // colour.
            AnimatedAvatarImage(resId = avatarRes, size = 112.dp, isSelected = focused, cornerRadius = 12.dp)
            // The lock shows for any profile with a non-blank pinHash.
            if (!profile.pinHash.isNullOrBlank()) {
                // Placed at the top-right corner of the avatar box, drawn over the image.
                Text("🔒", fontSize = 18.sp, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
            }
            if (showChildBadge) {
                // The yellow badge sits at the bottom centre of the avatar, with its own inner
                // padding inside the yellow fill.
                Text(
                    "Enfant",
                    color = Color.Black,
                    fontSize = 11.sp,
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(4.dp)
                        .background(Color(0xFFFFD54F), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
        }
        // While loading, an ellipsis follows the name; the name is white when focused or selected
        // and grey otherwise, cut to one line.
        Text(
            text = if (loading) "${profile.name}…" else profile.name,
            color = if (focused || selected) Color.White else Color(0xFFB0B0B8),
            fontSize = 16.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}
