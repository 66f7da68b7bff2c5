/*
 * Draws the tiles of home rows and result lists and turns remote OK presses into clicks or long
 * presses. Both HomeRowItem overloads remember a per-tile long-press flag, build a
 * HomeRowItemKeyHandler around it and the callbacks, attach it with onKeyEvent, and hand drawing
 * to HomeEntryTile. HomeEntryTile sends movies and series to PosterCard as a PosterEntry and draws
 * every other kind as a logo column with an optional EPG progress bar. handleLongPressKey keeps
 * its consumed flag set from the first repeated OK press until the matching release, so that
 * release is swallowed instead of clicking. homeFocusKey joins section key, kind and id into the
 * key used to return focus to an entry.
 */
package com.callalor.tv.erictvinstaller.iptv

import android.view.KeyEvent as NativeKeyEvent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

/** Titre d'une rangée de l'accueil. */
@Composable
internal fun HomeSectionHeader(section: HomeSection) {
    Text(section.title, color = Color.White, fontSize = 20.sp, modifier = Modifier.padding(horizontal = 10.dp))
}

/** Clé d'un élément dans sa rangée (section, genre, id), comme [HomeEntryKeyBuilder]. */
internal fun sectionItemKey(section: HomeSection): (Int, HomeEntry) -> Any = HomeEntryKeyBuilder(section)

/** Clé de focus d'une entrée de l'accueil, gardée pour y revenir. */
internal fun homeFocusKey(sectionKey: String, entry: HomeEntry): String = "$sectionKey|${entry.kind}|${entry.id}"

/**
 * OK maintenu (touche répétée) : appui long, une fois par appui ; le relâchement qui suit est
 * consommé pour qu'il ne clique pas.
 */
internal fun handleLongPressKey(onLongClick: () -> Unit, consumedState: MutableState<Boolean>, nativeEvent: NativeKeyEvent): Boolean {
    // Only center, Enter and numpad Enter count as OK; any other key returns false so it reaches
    // the other handlers.
    val ok = nativeEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER || nativeEvent.keyCode == NativeKeyEvent.KEYCODE_ENTER ||
        nativeEvent.keyCode == NativeKeyEvent.KEYCODE_NUMPAD_ENTER
    if (!ok) return false
    return when (nativeEvent.action) {
        // The first press has repeatCount 0 and returns false, which leaves the click to the
        // release. Trace: down(0) false; down(1) long click, flag set, true; down(2) true with no
        // second call; up clears the flag and returns true.
        NativeKeyEvent.ACTION_DOWN -> if (nativeEvent.repeatCount > 0) {
            if (!consumedState.value) {
                consumedState.value = true
                onLongClick()
            }
            true
        } else false
        // A plain release, with the flag still false, returns false so the normal click path
        // handles it; clearing the flag here readies the next press.
        NativeKeyEvent.ACTION_UP -> if (consumedState.value) {
            consumedState.value = false
            true
        } else false
        else -> false
    }
}

/** Élément d'une rangée de l'accueil : affiche (films, séries) ou logo (chaînes, radios). OK clique, OK maintenu = appui long. */
@Composable
internal fun HomeRowItem(
    entry: HomeEntry,
    postersAlpha: Float,
    autofocus: Boolean,
    focusRequester: FocusRequester?,
    onHasFocusCallback: () -> Unit,
    onLongPress: () -> Unit,
    onClick: (HomeEntry) -> Unit,
) {
    // Remembered without keys, so the flag survives recomposition and a handler rebuilt for a new
    // entry still shares it.
    val longPressConsumed = remember { mutableStateOf(false) }
    // Rebuilt when the entry or a callback changes, so OK never runs a stale lambda; home rows
    // pass false for both edge flags.
    val keyHandler = remember(entry, onClick, onLongPress) {
        HomeRowItemKeyHandler(false, false, true, onClick, entry, onLongPress, longPressConsumed)
    }
    // Movies and series are 150 dp wide, every other kind 200 dp.
    HomeEntryTile(
        entry = entry,
        widthDp = if (entry.kind == HomeEntryKind.VOD || entry.kind == HomeEntryKind.SERIES) 150 else 200,
        modifier = Modifier.alpha(postersAlpha).onKeyEvent(keyHandler),
        focusRequester = focusRequester,
        onFocused = { if (it) onHasFocusCallback() },
        showEpgProgress = true,
        subtitleMaxLines = 1,
    )
    // Runs once while this call site stays composed; runCatching swallows the exception
    // requestFocus can throw when the requester is not yet attached.
    if (autofocus && focusRequester != null) LaunchedEffect(Unit) { runCatching { focusRequester.requestFocus() } }
}

/** Élément d'une liste de résultats (programmes d'une chaîne) en forme de tuile de l'accueil. */
@Composable
internal fun HomeRowItem(
    item: HomeEntry,
    width: Float,
    isFirst: Boolean,
    isLast: Boolean,
    focusRequester: FocusRequester?,
    onFocused: (Boolean) -> Unit,
    showEpgProgress: Boolean,
    subtitleMaxLines: Int,
    onClick: (HomeEntry) -> Unit,
) {
    val longPressConsumed = remember { mutableStateOf(false) }
    // isFirst and isLast are keys because the handler receives them; result tiles have no
    // long-press action, hence the empty lambda.
    val keyHandler = remember(item, onClick, isFirst, isLast) {
        HomeRowItemKeyHandler(isFirst, isLast, true, onClick, item, {}, longPressConsumed)
    }
    // width is a factor of 200 dp: 0.75 gives 150 dp, and toInt truncates the fraction.
    HomeEntryTile(
        entry = item,
        widthDp = (200 * width).toInt(),
        modifier = Modifier.onKeyEvent(keyHandler),
        focusRequester = focusRequester,
        onFocused = onFocused,
        showEpgProgress = showEpgProgress,
        subtitleMaxLines = subtitleMaxLines,
    )
}

/**
 * Draws one entry at widthDp: a PosterCard for VOD and SERIES, otherwise a focusable column with
 * logo, title, subtitle and an optional progress bar whose focus is reported through onFocused.
 */
@Composable
private fun HomeEntryTile(
    entry: HomeEntry,
    widthDp: Int,
    modifier: Modifier,
    focusRequester: FocusRequester?,
    onFocused: (Boolean) -> Unit,
    showEpgProgress: Boolean,
    subtitleMaxLines: Int,
) {
    // PosterCard keeps its own focus state and key handling; the return skips the logo layout
    // below.
    if (entry.kind == HomeEntryKind.VOD || entry.kind == HomeEntryKind.SERIES) {
        PosterCard(
            entry = entry.toPosterEntry(),
            modifier = modifier.width(widthDp.dp),
            focusRequester = focusRequester,
            onFocusChanged = onFocused,
        )
        return
    }
    var focused by remember { mutableStateOf(false) }
    // The caller's modifier comes first so its key handler and alpha wrap the whole tile;
    // focusRequester sits before focusable so it targets this tile's focus node.
    Column(
        modifier = modifier
            .width(widthDp.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .onFocusChanged { focused = it.isFocused; onFocused(it.isFocused) }
            .focusable()
            .background(if (focused) Color(0xFF3D7BFF) else Color(0xCC1A1F2E), RoundedCornerShape(10.dp))
            .padding(8.dp)
    ) {
        Box(modifier = Modifier.fillMaxWidth().height(90.dp), contentAlignment = Alignment.Center) {
            entry.posterUrl?.let { AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Fit, modifier = Modifier.fillMaxSize()) }
        }
        Text(entry.title, color = Color.White, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        entry.subtitle?.let { Text(it, color = Color(0xFFB8C0D8), fontSize = 12.sp, maxLines = subtitleMaxLines, overflow = TextOverflow.Ellipsis) }
        // Copied to a local so the null check smart-casts it.
        val progress = entry.progress
        if (showEpgProgress && progress != null) {
            Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color(0x55FFFFFF))) {
                // The fraction is clamped to 0..1: 1.4 fills the bar, -0.2 leaves it empty.
                Box(modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(Color(0xFFE50914)))
            }
        }
    }
}

/**
 * url stays empty; SERIES maps to ContentType.SERIES and any other kind to VOD, which holds
 * because HomeEntryTile converts only those two kinds.
 */
private fun HomeEntry.toPosterEntry(): PosterEntry = PosterEntry(
    id = id,
    title = title,
    url = "",
    contentType = if (kind == HomeEntryKind.SERIES) ContentType.SERIES else ContentType.VOD,
    posterUrl = posterUrl,
    subtitle = subtitle,
    rating = rating,
    categoryId = categoryId,
    addedAtMs = addedAtMs,
    watchProgress = progress,
    isFavorite = isFavorite,
    favoriteSymbol = favoriteSymbol,
    isParentalProtected = isParentalProtected,
    showRecentUpdateDot = showRecentUpdateDot,
    serverModifiedAtMs = serverModifiedAtMs,
)

/** Affiche d'un film ou d'une série : image 2:3, titre, avancement ; fond bleu au focus. */
@Composable
internal fun PosterCard(
    entry: PosterEntry,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    upFocusRequester: FocusRequester? = null,
    onFocusChanged: (Boolean) -> Unit = {},
    // Sans clic propre (accueil), OK est laissé au gestionnaire de touches de la rangée.
    onClick: (() -> Unit)? = null,
    // Résultats de recherche : appelés quand le focus entre dans la carte, et à la place du
    // déplacement par défaut sur les touches bas et droite.
    requestFocusOnFocusEnter: (() -> Boolean)? = null,
    onFocusEnter: (() -> Boolean)? = null,
    requestFocusOnFocusDown: (() -> Unit)? = null,
    requestFocusOnFocusRight: (() -> Unit)? = null,
) {
    // Tracks the previous focus state so entering focus can be told apart from later focus events.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .then(if (upFocusRequester != null) Modifier.focusProperties { up = upFocusRequester } else Modifier)
            .onFocusChanged {
                // The !focused test runs the enter callbacks only on a move into focus, once per
                // entry, not on every focus event.
                if (it.isFocused && !focused) { requestFocusOnFocusEnter?.invoke(); onFocusEnter?.invoke() }
                focused = it.isFocused; onFocusChanged(it.isFocused)
            }
            .onKeyEvent { event ->
                val ok = event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_DPAD_CENTER || event.nativeKeyEvent.keyCode == NativeKeyEvent.KEYCODE_ENTER
                // Down and right with a callback replace the default focus move: both press and
                // release are consumed, but the callback runs only on ACTION_DOWN; without a
                // callback the key falls through.
                val move = when (event.nativeKeyEvent.keyCode) {
                    NativeKeyEvent.KEYCODE_DPAD_DOWN -> requestFocusOnFocusDown
                    NativeKeyEvent.KEYCODE_DPAD_RIGHT -> requestFocusOnFocusRight
                    else -> null
                }
                // OK clicks on ACTION_UP and only when onClick is set, so on home rows OK stays
                // with the row's key handler; numpad Enter is not checked here.
                if (move != null) { if (event.nativeKeyEvent.action == NativeKeyEvent.ACTION_DOWN) move(); true }
                else if (ok && onClick != null && event.nativeKeyEvent.action == NativeKeyEvent.ACTION_UP) { onClick(); true } else false
            }
            .focusable()
            .then(if (focused) Modifier.border(2.dp, Color.White, RoundedCornerShape(10.dp)) else Modifier)
            .background(if (focused) Color(0xFF3D7BFF) else Color(0xCC1A1F2E), RoundedCornerShape(10.dp))
            .padding(6.dp)
    ) {
        // Dark 200 dp box, visible behind the image while it loads or when posterUrl is null.
        Box(modifier = Modifier.fillMaxWidth().height(200.dp).background(Color(0xFF101522), RoundedCornerShape(8.dp))) {
            entry.posterUrl?.let { AsyncImage(model = it, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.fillMaxSize()) }
            // Falls back to a star when no favorite symbol is set.
            if (entry.isFavorite) Text(entry.favoriteSymbol ?: "★", color = Color(0xFFFFD54F), fontSize = 14.sp, modifier = Modifier.align(Alignment.TopEnd).padding(4.dp))
            if (entry.showRecentUpdateDot) Box(modifier = Modifier.align(Alignment.TopStart).padding(6.dp).width(8.dp).height(8.dp).background(Color(0xFFE50914), RoundedCornerShape(4.dp)))
        }
        Text(entry.title, color = Color.White, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Same clamped bar as the logo tile, drawn only when a watch progress exists.
        val progress = entry.watchProgress
        if (progress != null) {
            Box(modifier = Modifier.fillMaxWidth().height(3.dp).background(Color(0x55FFFFFF))) {
                Box(modifier = Modifier.fillMaxWidth(progress.coerceIn(0f, 1f)).height(3.dp).background(Color(0xFFE50914)))
            }
        }
    }
}
