/*
 * Wraps a chip label and a colour `State` in a callable object. Invoking it inside a composition
 * draws semibold `labelLarge` text, padded 12 dp on the sides and 8 dp above and below.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class SystemChipTextContent(
    private val text: String,
    private val fg: State<Color>,
) {
    @Composable
    operator fun invoke() {
        // `fg.value` is read here at draw time, so when the State changes, this Text is recomposed
        // with the new colour and nothing else has to be rebuilt.
        Text(
            text = text,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            color = fg.value,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
