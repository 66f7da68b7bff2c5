package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

// Applique les souscriptions fraîches du serveur pour le profil et la playlist actifs et
// renvoie le résultat de `maybeApplyFreshServerSubscriptions`.
internal fun appliedSubscriptions(
    context: Context,
    prefs: SharedPreferences,
    activeUserProfileId: String,
    activePlaylistId: String
): Boolean =
    maybeApplyFreshServerSubscriptions(context, prefs, activeUserProfileId, activePlaylistId)
