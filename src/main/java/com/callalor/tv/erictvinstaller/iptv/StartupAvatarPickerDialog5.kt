/*
 * Wraps one avatar option together with shared selection state. It exposes a composable that draws
 * the option's 58 dp animated image with 12 dp corners, highlighted when forced or when its key
 * matches the temporary choice.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

private class StartupAvatarPickerDialog5(
    val opt: AvatarOption,
    private val tempAvatar: MutableState<String>
) {
    val content: @Composable BoxScope.(Boolean) -> Unit = { forced ->
        AnimatedAvatarImage(
            resId = opt.resId,
            size = 58.dp,
            isSelected = forced || opt.key == tempAvatar.value,
            cornerRadius = 12.dp
        )
    }
}
