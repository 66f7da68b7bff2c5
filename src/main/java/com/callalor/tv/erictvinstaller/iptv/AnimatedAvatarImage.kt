/*
 * Shows an avatar picture cropped to a rounded rectangle. When isSelected changes, the picture
 * animates between 1x and 1.08x and gets a 3 dp white border.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Image d'avatar aux coins arrondis ; sélectionnée, elle grossit légèrement et prend un liseré blanc. */
@Composable
internal fun AnimatedAvatarImage(resId: Int, size: Dp, isSelected: Boolean, cornerRadius: Dp) {
    // The scale animates toward its new target every time isSelected flips, instead of jumping to
    // it.
    val scale by animateFloatAsState(if (isSelected) 1.08f else 1f, label = "avatarScale")
    // The same shape is used for the clip and the border, so the outline follows the rounded
    // corners.
    val shape = RoundedCornerShape(cornerRadius)
    // Scale is applied after size, so it enlarges only the drawing and not the layout slot. The
    // clip and border come after scale and grow with the picture. When the avatar is not selected,
    // the border is 0 dp and transparent.
    Image(
        painter = painterResource(resId),
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = Modifier
            .size(size)
            .scale(scale)
            .clip(shape)
            .border(if (isSelected) 3.dp else 0.dp, if (isSelected) Color.White else Color.Transparent, shape)
    )
}
