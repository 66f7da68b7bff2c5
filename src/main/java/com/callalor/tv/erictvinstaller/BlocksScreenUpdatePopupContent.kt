/*
 * Renders the body of the update popup. It shows a heading, then at most the first ten lines from
 * the shared update list, then a count of the lines that were left out.
 */
package com.callalor.tv.erictvinstaller

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class BlocksScreenUpdatePopupContent(
    private val updatePopupLines: MutableState<List<String>>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            "Des fichiers ont changé sur le serveur.",
            color = MaterialTheme.colorScheme.secondary,
        )

        Spacer(Modifier.height(10.dp))

        // take(10) returns every line when there are fewer than ten. An empty list leaves only the
        // heading and the spacer.
        MainActivity.blocksScreenUpdatePopupLines(updatePopupLines).take(10).forEach { line ->
            Text(line, color = Color.White, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(6.dp))
        }

        // For example, thirteen lines show the first ten followed by "… +3 autres". With exactly
        // ten lines, no count is shown.
        if (MainActivity.blocksScreenUpdatePopupLines(updatePopupLines).size > 10) {
            Text(
                "… +${MainActivity.blocksScreenUpdatePopupLines(updatePopupLines).size - 10} autres",
                color = MaterialTheme.colorScheme.secondary,
            )
        }
    }
}
