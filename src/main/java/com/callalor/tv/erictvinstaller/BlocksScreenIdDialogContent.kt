/*
 * Renders the body of the identifier dialog. Each edit trims the typed text and stores it in the
 * clientId state. A non-blank value is persisted under "tivi_last_id", and each edit also
 * recomputes whether "<id>.tmb" exists in Downloads into the already state. Below the field, the
 * memorised id is shown only when savedId is non-blank, and the confirmation line only while
 * already is true.
 */
package com.callalor.tv.erictvinstaller

import android.content.SharedPreferences
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class BlocksScreenIdDialogContent(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
    private val savedId: String,
    private val clientId: MutableState<String>,
    private val already: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Text(
            "Identifiant = nom du fichier (ex: Rj26KrbyAB)",
            color = MaterialTheme.colorScheme.secondary,
        )
        Spacer(Modifier.height(12.dp))

        // The field always displays the trimmed stored value, so typed leading or trailing spaces
        // vanish as soon as they are entered.
        OutlinedTextField(
            value = MainActivity.blocksScreenClientId(clientId),
            onValueChange = remember(prefs, activity) {
                { v: String ->
                    MainActivity.blocksScreenSetClientId(clientId, v.trim())
                    // Blank ids are never written, so clearing the field keeps the previously
                    // stored id in prefs. For example, typing " AB12 " stores and saves "AB12" and
                    // then checks for "AB12.tmb".
                    if (MainActivity.blocksScreenClientId(clientId).isNotBlank()) {
                        prefs.edit().putString("tivi_last_id", MainActivity.blocksScreenClientId(clientId)).apply()
                    }
                    // Indique si le fichier <id>.tmb est déjà présent dans Downloads.
                    MainActivity.blocksScreenSetAlready(
                        already,
                        if (MainActivity.blocksScreenClientId(clientId).isNotBlank()) {
                            // The file name is built from the trimmed id just stored, not from the
                            // raw input.
                            activity.downloadsFileExists("${MainActivity.blocksScreenClientId(clientId)}.tmb")
                        } else {
                            // A blank id counts as absent without any lookup, which hides the
                            // confirmation line.
                            false
                        },
                    )
                }
            },
            label = { Text(MainActivity.IDFILE_HINT) },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )

        // savedId is fixed when this object is built, so this line shows that value, not edits
        // made while the dialog is open.
        if (savedId.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(
                "Dernier ID mémorisé : $savedId",
                color = MaterialTheme.colorScheme.secondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }

        // already is recomputed on every edit, so this line appears or disappears as the user
        // types.
        if (MainActivity.blocksScreenAlready(already)) {
            Spacer(Modifier.height(10.dp))
            Text(
                "✅ Fichier déjà présent dans Downloads",
                color = Color.White,
            )
        }
    }
}
