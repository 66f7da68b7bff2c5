package com.callalor.tv.erictvinstaller

import android.app.Activity
import com.callalor.tv.erictvinstaller.iptv.remote.ProfileDataAutoSyncManager

/** Pulls profile data for an already connected account when an activity starts. */
internal suspend fun pullProfileDataOnStart(activity: Activity) {
    ProfileDataAutoSyncManager.pullForAlreadyConnectedAccount(
        activity.applicationContext,
        true,
    )
}
