/*
 * Runs a two-part PIN reset whose state lives in accountState: an account check dialog, then two
 * PIN keypads. The check dialog shows while showPinResetAuthDialog is set. Its Valider button
 * launches AccountPinResetLoginFunction in scope, passing setters through which it reports loading
 * and errors, clears the password, closes the dialog and changes pinResetStage. At stage 1 a first
 * keypad takes the new PIN as pinResetCandidate. A second keypad is then given that candidate's
 * hash, and the new hash goes to onUpdateProfilePinHash.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * « Code PIN oublié » : le compte est vérifié par le proxy de connexion
 * ([AccountPinResetLoginFunction]) ; accepté, il passe à l'étape 1, où un nouveau code PIN est saisi
 * puis confirmé pour le profil actif ([onUpdateProfilePinHash]).
 */
@Composable
internal fun AccountPinResetDialogs(
    accountState: AppRootAccountState,
    prefs: SharedPreferences,
    userAgent: String,
    scope: CoroutineScope,
    onUpdateProfilePinHash: (String) -> Unit,
    onToast: (String) -> Unit
) {
    if (accountState.showPinResetAuthDialog) {
        // Cancelling drops the typed password and the loading flag, but keeps the e-mail and any
        // error message.
        val dismiss = {
            accountState.showPinResetAuthDialog = false
            accountState.pinResetLoading = false
            accountState.pinResetPassword = ""
        }
        StartupChooserDialogFrame("Code PIN oublié", onDismiss = dismiss) {
            Text("Le mot de passe du compte permet de choisir un nouveau code PIN.", color = Color(0xFFD0D0D8), fontSize = 15.sp)
            // This binds the same email field as the sign-in dialog, so an address typed in either
            // one is prefilled in the other.
            OutlinedTextField(value = accountState.email, onValueChange = { accountState.email = it }, label = { Text("E-mail du compte") }, singleLine = true,
                textStyle = LocalTextStyle.current.copy(color = Color.White))
            OutlinedTextField(
                value = accountState.pinResetPassword,
                onValueChange = { accountState.pinResetPassword = it },
                label = { Text("Mot de passe du compte") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation()
            )
            accountState.pinResetError?.let { Text(it, color = Color(0xFFFF6B6B), fontSize = 14.sp) }
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                StartupChooserButton(if (accountState.pinResetLoading) "Vérification…" else "Valider", onClick = {
                    when {
                        // Taps during a check are ignored, so only one verification coroutine runs
                        // at a time.
                        accountState.pinResetLoading -> Unit
                        accountState.email.isBlank() || accountState.pinResetPassword.isBlank() ->
                            accountState.pinResetError = "Saisissez l'e-mail et le mot de passe du compte."
                        else -> {
                            accountState.pinResetError = null
                            // Loading is set before launch, so a second tap that arrives before
                            // the coroutine starts is already ignored.
                            accountState.pinResetLoading = true
                            scope.launch {
                                // The e-mail is trimmed only here; the blank test above already
                                // treats an address made only of spaces as empty.
                                AccountPinResetLoginFunction(
                                    prefs = prefs,
                                    onAccountPinResetLoadingChange = { accountState.pinResetLoading = it },
                                    loginValue = accountState.email.trim(),
                                    passwordValue = accountState.pinResetPassword,
                                    userAgent = userAgent,
                                    onAccountPinResetErrorChange = { accountState.pinResetError = it },
                                    onShowAccountPinResetAuthDialogChange = { accountState.showPinResetAuthDialog = it },
                                    onAccountPinResetPasswordChange = { accountState.pinResetPassword = it },
                                    onAccountPinResetCandidateChange = { accountState.pinResetCandidate = it },
                                    onAccountPinResetStageChange = { accountState.pinResetStage = it }
                                ).invoke()
                            }
                        }
                    }
                })
                StartupChooserButton("Annuler", onClick = dismiss)
            }
        }
    }

    // In this file, stage 1 is reached only through the setter handed to
    // AccountPinResetLoginFunction. close returns it to 0 and forgets the candidate, so dismissing
    // either keypad restarts from the first one next time.
    if (accountState.pinResetStage == 1) {
        val close = {
            accountState.pinResetStage = 0
            accountState.pinResetCandidate = null
        }
        val candidate = accountState.pinResetCandidate
        // Whatever PIN the first keypad accepts becomes the candidate, and the resulting
        // recomposition shows the confirmation keypad below.
        if (candidate == null) {
            PinKeypadDialog("Nouveau code PIN", "", onSuccess = { accountState.pinResetCandidate = it }, onDismiss = close)
        } else {
            // The confirmation keypad receives the candidate's hash. On success, the hash of the
            // PIN just entered is saved, and the stage and candidate are reset before the toast.
            PinKeypadDialog("Confirmez le code PIN", pinHashOf(candidate), onSuccess = {
                onUpdateProfilePinHash(pinHashOf(it))
                close()
                onToast("Code PIN modifié.")
            }, onDismiss = close)
        }
    }
}
