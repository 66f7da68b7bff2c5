package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.callalor.tv.erictvinstaller.iptv.db.AppDatabase
import com.callalor.tv.stubs.XtreamPortalStub
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject

/** The portal stub on [catalogue] and one saved subscription "pl1" on it (demo/demo-pass). */
internal fun seedDemoSubscription(context: Context, catalogue: JSONObject = JSONObject(File("stubs/data/xtream/catalogue.json").readText())) {
    // Room instances outlive a test in this JVM while each test has fresh files: a rerun must not write to the last test's.
    AppDatabase.closeInactiveDatabases(null)
    XtreamPortalStub(catalogue).start()
    val playlist = JSONObject().put("id", "pl1").put("name", "Démo").put("server", "https://portal.xtream.example")
        .put("username", "demo").put("password", "demo-pass")
    context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE).edit()
        .putString("xtream_profiles_json", JSONArray().put(playlist).toString())
        .putString("xtream_active_profile_id", "pl1").commit()
}

/**
 * First click on "Profil 1": login and full sync (the chooser stays); once the catalogue is cached, the next click enters.
 * [beforeEntering] runs in between (the profile is chosen, its sections not yet loaded).
 */
internal fun ComposeTestRule.enterApp(context: Context, beforeEntering: () -> Unit = {}) {
    val prefs = context.getSharedPreferences("iptv_prefs", Context.MODE_PRIVATE)
    waitForText("Profil 1").performClick()
    waitFor("the catalogue is never cached", 60_000) { runBlocking { appRootHasCachedStartupCatalog(context, prefs, "pl1") } }
    beforeEntering()
    repeat(3) {
        if (onAllNodesWithText("TV en direct").fetchSemanticsNodes().isNotEmpty()) return
        if (onAllNodesWithText("Profil 1").fetchSemanticsNodes().isNotEmpty()) onNodeWithText("Profil 1").performClick()
        runCatching { waitForText("TV en direct", 20_000) }
    }
    waitForText("TV en direct")
}
