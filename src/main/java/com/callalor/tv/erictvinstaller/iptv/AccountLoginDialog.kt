/*
 * Shows the account sign-in form. Both fields write straight into the shared accountState, so
 * typed text outlives recomposition and closing the dialog. The submit button validates locally,
 * sets loginLoading and calls onSubmit. Nothing in this dialog clears loginLoading; it only
 * displays whatever loginError holds.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Dialogue « Connexion compte » : e-mail et mot de passe tenus dans [AppRootAccountState] ; un champ
 * vide est refusé avant tout appel, sinon [onSubmit] lance la connexion (loginLoading pendant l'appel).
 */
@Composable
internal fun AccountLoginDialog(
    accountState: AppRootAccountState,
    onSubmit: (email: String, password: String) -> Unit,
    onDismiss: () -> Unit
) {
    StartupChooserDialogFrame("Connexion compte", onDismiss = onDismiss) {
        // Typed text in white, as the dialogs' other texts on their dark background.
        val fieldText = LocalTextStyle.current.copy(color = Color.White)
        OutlinedTextField(
            value = accountState.email,
            onValueChange = { accountState.email = it },
            label = { Text("E-mail") },
            singleLine = true,
            textStyle = fieldText
        )
        OutlinedTextField(
            value = accountState.password,
            onValueChange = { accountState.password = it },
            label = { Text("Mot de passe") },
            singleLine = true,
            textStyle = fieldText,
            visualTransformation = PasswordVisualTransformation()
        )
        // Shown in red under the fields, whether it was set by the local check below or by the
        // caller after a refused login.
        accountState.loginError?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            // The label changes to "Connexion…" while loading, but the button stays clickable; the
            // first branch below turns those taps into no-ops, so onSubmit runs once per attempt.
            StartupChooserButton(if (accountState.loginLoading) "Connexion…" else "Se connecter", onClick = {
                val email = accountState.email.trim()
                val password = accountState.password
                when {
                    accountState.loginLoading -> Unit
                    // Only the e-mail is trimmed: a password made only of spaces is refused, while
                    // " abc " is sent with its spaces.
                    email.isBlank() || password.isBlank() ->
                        accountState.loginError = "Saisissez votre e-mail et votre mot de passe."
                    else -> {
                        // The old error is cleared and loading is set before onSubmit runs, so an
                        // error the caller reports during that call is not overwritten afterwards.
                        accountState.loginError = null
                        accountState.loginLoading = true
                        onSubmit(email, password)
                    }
                }
            })
            StartupChooserButton("Annuler", onClick = onDismiss)
        }
    }
}
