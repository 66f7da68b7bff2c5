package com.callalor.tv.erictvinstaller.iptv

// Le focus d'arrivée est toujours placé sur « Fermer ».
internal fun accountDialogArrivalFocus(
    connected: Boolean,
    canResetPin: Boolean,
): AccountDialogButton = AccountDialogButton.FERMER
