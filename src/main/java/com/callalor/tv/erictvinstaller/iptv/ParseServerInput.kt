package com.callalor.tv.erictvinstaller.iptv

// Référence à `appRootParseServerInput` (décodage d'une saisie serveur).
internal val parseServerInput: (String) -> Triple<String, String?, String?>
    get() = ::appRootParseServerInput
