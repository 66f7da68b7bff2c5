/*
 * Checks that favourite radio stations and live channels get their own home rows. The block given
 * to enterApp saves station 202 and channel 102 as favourites of the active profile. The test then
 * waits for both row titles and both names in the home.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.app.Application
import android.content.Context
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The profile's favourite stations and channels have their home rows (FavoriteRadioLoader, FavoriteLiveLoader). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-xhdpi")
class HomeFavouritesTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test fun favouriteStationsAndChannelsHaveTheirHomeRows() {
        seedDemoSubscription(app, twoStationCatalogue())
        ActivityScenario.launch(IptvMainActivity::class.java).use {
            compose.enterApp(app) {
                val prefs = app.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
                // The profile id comes from "active_user_profile_id", and !! fails the test if no
                // profile is active at that point.
                TvRadioFavoritesStore.saveIds(prefs, prefs.getString("active_user_profile_id", null)!!, ContentType.RADIO, listOf(202))
                TvRadioFavoritesStore.saveIds(prefs, prefs.getString("active_user_profile_id", null)!!, ContentType.LIVE, listOf(102))
            }
            // Never played, so no other row shows it.
            compose.waitForText("Mes favoris - Radios")
            compose.waitForText("Radio Vingt")
            compose.waitForText("Mes favoris - Chaînes TV")
            compose.waitForText("Chaîne Deux")
        }
    }
}
