/*
 * Fetches radio choices for the profile's id from StartPageStore as string pairs, returning an
 * empty list whenever that call throws.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences

private suspend fun loadRadioChoices(context: Context, prefs: SharedPreferences, profile: UserProfile): List<Pair<String, String>> =
    try { StartPageStore.radioChoices(context, prefs, profile.id) } catch (e: Throwable) { emptyList() }
