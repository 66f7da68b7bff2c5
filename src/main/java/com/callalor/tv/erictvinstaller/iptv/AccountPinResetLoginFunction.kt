/*
 * Checks the account password before a PIN reset and reports the outcome through the callbacks.
 * The login runs on the IO dispatcher, and loading is set to false before the result is examined,
 * so it clears on success and on failure alike. A success whose token is null or blank counts as a
 * wrong password. A real token closes the auth dialog, empties the typed password, error and
 * candidate, and moves to stage 1. A failure shows its message after normalizeAccountLoginError.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.SharedPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class AccountPinResetLoginFunction(
    private val prefs: SharedPreferences,
    private val onAccountPinResetLoadingChange: (Boolean) -> Unit,
    private val loginValue: String,
    private val passwordValue: String,
    private val userAgent: String,
    private val onAccountPinResetErrorChange: (String?) -> Unit,
    private val onShowAccountPinResetAuthDialogChange: (Boolean) -> Unit,
    private val onAccountPinResetPasswordChange: (String) -> Unit,
    private val onAccountPinResetCandidateChange: (String?) -> Unit,
    private val onAccountPinResetStageChange: (Int) -> Unit,
) {
    suspend operator fun invoke() {
        // The default URL is used when the key is absent, and the elvis operator also covers a
        // stored null.
        val proxyUrl = prefs.getString(
            "account_proxy_url",
            "https://accounts.example/iptv-admin/api/account-login.php"
        ) ?: "https://accounts.example/iptv-admin/api/account-login.php"
        // The login call is a network request, so it runs on the IO dispatcher and the callbacks
        // below run back in the caller's context.
        val result = withContext(Dispatchers.IO) {
            AccountLoginResultFunction(
                proxyUrl = proxyUrl,
                loginValue = loginValue,
                passwordValue = passwordValue,
                prefs = prefs,
                userAgent = userAgent
            ).invoke()
        }
        onAccountPinResetLoadingChange(false)
        result
            .onSuccess { payload ->
                if (payload.token.isNullOrBlank()) {
                    onAccountPinResetErrorChange("Mot de passe incorrect.")
                } else {
                    onShowAccountPinResetAuthDialogChange(false)
                    onAccountPinResetPasswordChange("")
                    onAccountPinResetErrorChange(null)
                    onAccountPinResetCandidateChange(null)
                    onAccountPinResetStageChange(1)
                }
            }
            .onFailure { error ->
                onAccountPinResetErrorChange(normalizeAccountLoginError(error.message))
            }
    }
}
