/*
 * Builds the label lambda for a premium text field, with a slightly smaller font size and line
 * height when compact is true.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

private fun accountPasswordPremiumTextFieldContent(
    label: String,
    compact: Boolean
): @Composable () -> Unit = {
    Text(
        text = label,
        fontSize = if (compact) 9.sp else 9.5.sp,
        lineHeight = if (compact) 10.sp else 10.5.sp
    )
}
