package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataRemoteSummary

/**
 * État observable de la restauration des données de profil après login (résumé distant trouvé,
 * restauration automatique demandée).
 */
internal class ProfileDataUiState {
    var restoreSummary by mutableStateOf<ProfileDataRemoteSummary?>(null)
    var autoRestoreRequested by mutableStateOf(false)
}
