/*
 * Builds the person-detail actions and the search-return actions around one shared set of
 * MutableState holders. It then checks that opening a catalogue search and returning from it
 * restores the section and pane depth. Both objects receive the same section, depth, sectionBefore
 * and depthBefore states, which is how the origin saved by the first reaches the second. The many
 * other holders are passed only because the constructors require them and the test does not
 * inspect them.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A search opened from a section's pane goes back to that section and pane depth when left. */
@RunWith(RobolectricTestRunner::class)
class SearchReturnTest {
    /**
     * Shorthand that keeps the long constructor argument lists readable.
     */
    private fun <T> s(value: T): MutableState<T> = mutableStateOf(value)

    @Test fun leavingSearchRestoresTheOriginSectionAndPaneDepth() {
        val ui = AppRootUiState(StartupMode.CHOOSE)
        val scope = CoroutineScope(Dispatchers.Unconfined)
        // The origin is TV at pane depth 1, with nothing saved yet in sectionBefore.
        val section = s(Section.TV)
        val depth = s(1)
        val sectionBefore = s<Section?>(null)
        val depthBefore = s(0)
        // Navigation here only sets the section value, so the assertions read section directly.
        val go: (Section) -> Unit = { section.value = it }
        val vodEntry = s<PosterEntry?>(null)
        val series = s<XtreamSeriesDetails?>(null)
        val seriesLoading = s(false)
        val seriesError = s<String?>(null)
        val seriesId = s<Int?>(null)
        val seriesPoster = s<String?>(null)
        val seriesEntry = s<PosterEntry?>(null)
        val dialogTarget = s<TmdbClient.TmdbCastMember?>(null)
        val dialogData = s<TmdbClient.TmdbPersonDetails?>(null)
        val dialogError = s<String?>(null)
        val dialogLoading = s(false)
        val dialogFocusBio = s(false)
        val dialogCreditKey = s<String?>(null)
        // Eleven holders, handed in the same order to both constructors through b(i), so each
        // index is the same object in both; index 6 is the Boolean one.
        val back = listOf(s<TmdbClient.TmdbCastMember?>(null), s<TmdbClient.TmdbPersonDetails?>(null), s<String?>(null),
            s<String?>(null), s<PosterEntry?>(null), s<XtreamSeriesDetails?>(null), s(false), s<String?>(null),
            s<Int?>(null), s<String?>(null), s<PosterEntry?>(null))
        // The element type is inferred from the constructor parameter and the cast is unchecked,
        // so the list order must match the parameter types.
        @Suppress("UNCHECKED_CAST") fun <T> b(i: Int) = back[i] as MutableState<T>
        val person = AppRootPersonDetailsActions(ui, scope, section, depth, sectionBefore, depthBefore, go, "detail-only",
            vodEntry, s(null), mutableIntStateOf(0), series, seriesLoading, seriesError, seriesId, seriesPoster, seriesEntry,
            s(null), mutableIntStateOf(0), dialogTarget, dialogData, dialogError, dialogLoading, dialogFocusBio, dialogCreditKey,
            b(0), b(1), b(2), b(3), b(4), b(5), b(6), b(7), b(8), b(9), b(10))
        val searchReturn = AppRootSearchReturnActions(ui, AppRootPlaybackUiState(), scope, depthBefore, sectionBefore, go, depth,
            s(emptyList()), s(null), s(null), vodEntry, series, seriesLoading, seriesError, seriesId, seriesPoster, seriesEntry,
            b(0), b(1), b(2), b(3), b(4), b(5), b(6), b(7), b(8), b(9), b(10),
            dialogTarget, dialogData, dialogError, dialogLoading, dialogCreditKey, dialogFocusBio, "detail-only", {}, {})

        // The query has spaces around it: the asserted result is the trimmed text, with the
        // section switched to SEARCH at depth 0.
        person.openCatalogSearchForQuery("  Le Grand Voyage ", emptyMessage = "Recherche vide")
        assertEquals(Section.SEARCH, section.value)
        assertEquals(0, depth.value)
        assertEquals("Le Grand Voyage", ui.globalSearchQuery)

        // Reads the origin saved above, restores TV at depth 1, empties the query and clears
        // sectionBefore back to null.
        searchReturn.returnFromSearch()
        assertEquals(Section.TV, section.value)
        assertEquals(1, depth.value)
        assertEquals("", ui.globalSearchQuery)
        assertNull(sectionBefore.value)
    }
}
