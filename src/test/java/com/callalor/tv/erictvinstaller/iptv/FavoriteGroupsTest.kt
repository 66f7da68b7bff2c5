/*
 * Exercises the favourite-group helpers directly, without UI, on the "iptv_prefs" preferences. A
 * channel is put into a new group through the dialog helper with a padded name. The test then
 * checks the live sidebar built for profile p1 against the one for p2, and checks group membership
 * with a name in another case. Last, making the channel a direct favourite must take it out of the
 * group.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A channel put in a new favourite group from the dialog shows that group in the profile's live
 * sidebar (another profile sees none); making it a direct favourite takes it out of its groups.
 */
@RunWith(RobolectricTestRunner::class)
class FavoriteGroupsTest {
    @Test fun newGroupHoldsTheChannelPerProfileUntilItBecomesADirectFavorite() {
        val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
        // The active profile is held as Compose state at "p1", matching the profile passed to each
        // helper below.
        val actions = AppRootFavoriteGroupActions(prefs, mutableStateOf("p1"))
        val stream = XtreamStream(id = 42, name = "Sport 1", type = ContentType.LIVE)
        var done = false
        // The name " Sport " is padded with spaces; the sidebar below shows "Sport", so the helper
        // trims it.
        appRootCreateStreamFavoriteGroupFromDialog(
            prefs, "p1", ContentType.LIVE, stream, " Sport ", null,
            actions::toggleRadioFavoriteGroupMembership, actions::toggleTvFavoriteGroupMembership,
            onRadioCreated = {}, onTvCreated = {}, scheduleProfileDataBackup = {}, onDone = { done = true }
        )
        assertTrue(done)
        fun sidebar(profile: String) = appRootBuildLiveSpecialCategories(prefs, profile, "pl", true, -19) { false }.map { it.id to it.name }
        // The new group row (-1000) sits between "Favoris" (-10) and "Toutes les chaînes" (-13).
        // Profile p2 gets only the all-channels row, so groups are kept per profile.
        assertEquals(listOf(-10 to "Favoris", -1000 to "Sport", -13 to "Toutes les chaînes"), sidebar("p1"))
        assertEquals(listOf(-13 to "Toutes les chaînes"), sidebar("p2"))
        // Called with "SPORT" in capitals, the check still finds the group created as "Sport".
        assertTrue(confirmTvGroupMembership(prefs, "p1", stream, true, actions::toggleTvFavoriteGroupMembership, "SPORT"))

        assertTrue(confirmSimpleTvFavorite(prefs, "p1", stream, true))
        assertEquals(listOf(42), TvRadioFavoritesStore.getIds(prefs, "p1", ContentType.LIVE))
        // After the direct favourite, the same check returns false and the group holds no ids.
        assertFalse(confirmTvGroupMembership(prefs, "p1", stream, false, actions::toggleTvFavoriteGroupMembership, "Sport"))
        assertEquals(emptyList<Int>(), TvFavoriteGroupsStore.getIdsForGroup(prefs, "p1", "Sport"))
    }
}
