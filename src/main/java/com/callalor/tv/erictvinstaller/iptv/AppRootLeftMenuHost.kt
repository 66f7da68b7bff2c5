/*
 * Draws the left navigation column and the rotating home background. The menu walks a fixed entry
 * list and highlights the entry matching the current section. Clicks go either to the search
 * opener or to the section callback, and MainMenuFocusGate is marked whenever any entry gains
 * focus. The background picks a starting image from a seed and, while enabled, moves through the
 * list on a timer.
 */
package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.callalor.tv.erictvinstaller.iptv.db.IptvDao
import kotlinx.coroutines.delay

/** Entrées du menu de gauche : la recherche, puis les sections dans l'ordre affiché. */
private val LEFT_MENU_ENTRIES: List<Section> = listOf(
    Section.SEARCH, Section.HOME, Section.TV, Section.PROGRAMS_TV, Section.SPORTS_RESULTS,
    Section.VOD, Section.SERIES, Section.RADIO, Section.FAVORITES, Section.SETTINGS,
)

/**
 * Menu de gauche : une entrée par section (la section courante en surbrillance), la recherche en
 * tête et, sous « TV en direct », la chaîne en cours. La section courante reçoit [focusRequester].
 */
@Composable
internal fun AppRootLeftMenuHost(
    section: Section,
    state: AppRootUiState,
    focusRequester: FocusRequester,
    menuWeight: Float,
    liveTitle: String,
    liveSubtitle: String,
    nowPlayingId: Long?,
    iptvDao: IptvDao,
    onOpenSearch: () -> Unit,
    onSectionSelected: (Section) -> Unit,
    contentKey: String
) {
    // Any section whose name starts with FAVORITES highlights the single Favourites entry.
    val current = if (section.name.startsWith("FAVORITES")) Section.FAVORITES else section
    // Width is 222 dp times menuWeight clamped to 0.5..1, so 0.8 gives 177.6 dp, 0.2 gives 111 dp
    // and 2 still gives 222 dp.
    Column(
        modifier = Modifier
            .width((222f * menuWeight.coerceIn(0.5f, 1f)).dp)
            .fillMaxHeight()
            .background(Color(0xCC0B1020), RoundedCornerShape(16.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Each entry keeps its own focused flag. remember inside forEach is keyed by call
        // position, which stays stable because the entry list is fixed.
        LEFT_MENU_ENTRIES.forEach { target ->
            var focused by remember { mutableStateOf(false) }
            // The search entry opens the search; it is never shown as the current section.
            val selected = target == current && target != Section.SEARCH
            // The background comes before clickable and padding, so the colour covers the padded
            // area. focusRequester is attached only to the selected entry, so requesting focus
            // lands on the current section.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .then(if (selected) Modifier.focusRequester(focusRequester) else Modifier)
                    .onFocusChanged { focused = it.isFocused; if (it.isFocused) MainMenuFocusGate.hasFocus = true }
                    .background(
                        when {
                            // Focus wins over selection, so a focused current section shows the
                            // focus colour.
                            focused -> Color(0xFF3D7BFF)
                            selected -> Color(0xFF243056)
                            else -> Color.Transparent
                        },
                        RoundedCornerShape(10.dp)
                    )
                    .clickable { if (target == Section.SEARCH) onOpenSearch() else onSectionSelected(target) }
                    .focusable()
                    .padding(horizontal = 12.dp, vertical = 8.dp)
            ) {
                Text(sectionTitle(target), color = Color.White, fontSize = 16.sp, fontWeight = if (selected) FontWeight.Bold else FontWeight.Normal)
                // The now-playing lines show only under TV, and only with a playing id and a
                // non-blank title; the subtitle line also needs a non-blank subtitle.
                if (target == Section.TV && nowPlayingId != null && liveTitle.isNotBlank()) {
                    Text(liveTitle, color = Color(0xFFB8C4E0), fontSize = 12.sp, maxLines = 1)
                    if (liveSubtitle.isNotBlank()) Text(liveSubtitle, color = Color(0xFF8A96B0), fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * Fond de l'accueil : une des images de [imageUrls] (choisie à partir de [selectionSeed]), qui
 * change toutes les 12 s tant que [enabled].
 */
@Composable
internal fun RotatingHomeBackground(
    imageUrls: List<String>,
    selectionSeed: Long,
    enabled: Boolean,
    modifier: Modifier = Modifier
) {
    if (imageUrls.isEmpty()) return
    // floorMod keeps the starting index in range for negative seeds: seed -1 with 3 images gives
    // 2. A new list or seed resets the index.
    var index by remember(imageUrls, selectionSeed) { mutableStateOf(Math.floorMod(selectionSeed, imageUrls.size.toLong()).toInt()) }
    LaunchedEffect(imageUrls, enabled) {
        // The loop ends when the list has one image or rotation is disabled; the effect restarts
        // when the list or enabled changes, and cancellation stops it at the delay.
        while (enabled && imageUrls.size > 1) {
            delay(12_000L)
            // Wraps back to the first image after the last one: with 3 images, index 2 becomes 0.
            index = (index + 1) % imageUrls.size
        }
    }
    Box(modifier = modifier) {
        // The modulo keeps the read inside the list even if index were at or past its size.
        AsyncImage(model = imageUrls[index % imageUrls.size], contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize())
    }
}
