package com.callalor.tv.erictvinstaller

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

suspend fun updatePopupEffect(
    systemConfirmed: Boolean,
    permGateActive: Boolean,
    showUpdatePopup: MutableState<Boolean>,
    pendingUpdatePopupLines: MutableState<List<String>>,
    helpBlock: MutableState<Block?>,
    autoHelpBlock: MutableState<Block?>,
    dialogAction: MutableState<BlockAction?>,
    updatePopupLines: MutableState<List<String>>,
    pendingUpdatePopupVersion: MutableState<Long?>,
    remoteManifestVersion: MutableState<Long?>,
    pendingUpdatePopupSig: MutableState<Long?>,
    updatePopupSig: MutableState<Long?>,
) {
    if (!systemConfirmed) return

    // Ne pas ouvrir si on est sur deny/permission.
    if (permGateActive) return

    // If no popup is shown yet and lines are pending, show them on first opportunity
    if (showUpdatePopup.value) return
    // Only pending lines trigger the popup; a pending version or signature alone does nothing.
    if (pendingUpdatePopupLines.value.isEmpty()) return

    // Priorité "Premier lancement / aide contextuelle":
    // On attend que l'aide soit fermée (helpBlock/autoHelpBlock/dialogAction nuls)
    // pour afficher la popup "Mise à jour disponible".
    if (helpBlock.value != null || autoHelpBlock.value != null || dialogAction.value != null) return

    delay(350)
    // The pending values are copied before being cleared below; reversing the order would show
    // empty lines and a null version.
    updatePopupLines.value = pendingUpdatePopupLines.value; remoteManifestVersion.value = pendingUpdatePopupVersion.value; showUpdatePopup.value = true
    // Mémorise la signature de la popup affichée.
    updatePopupSig.value = pendingUpdatePopupSig.value

    // Consomme le "pending"
    pendingUpdatePopupLines.value = emptyList()
    // Version and signature are reset with the lines, so a later pending set never inherits a
    // stale signature.
    pendingUpdatePopupVersion.value = null
    pendingUpdatePopupSig.value = null
}
