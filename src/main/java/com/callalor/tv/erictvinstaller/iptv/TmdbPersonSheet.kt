package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Clé d'un titre de la filmographie, gardée pour y remettre le focus au retour d'une recherche. */
internal fun creditFocusKey(credit: TmdbClient.TmdbPersonCredit): String = "${credit.mediaType}:${credit.id}"

/** Affiche d'un titre de la filmographie ([CreditItemContent]) : la carte de l'accueil, bornée en haut, en bas et aux bords. */
@Composable
internal fun PosterCard(
    entry: PosterEntry,
    modifier: Modifier,
    width: Dp,
    height: Dp,
    focusRequester: FocusRequester?,
    upFocusRequester: FocusRequester,
    downFocusRequester: FocusRequester,
    onFocused: (PosterEntry) -> Unit,
    onMoveLeftOverflow: (() -> Boolean)?,
    onMoveRightOverflow: (() -> Boolean)?,
    onClick: (PosterEntry) -> Unit,
) {
    PosterCard(
        entry = entry,
        modifier = modifier
            .focusProperties { down = downFocusRequester }
            .onPreviewKeyEvent {
                val overflow = when (it.key) {
                    Key.DirectionLeft -> onMoveLeftOverflow
                    Key.DirectionRight -> onMoveRightOverflow
                    else -> null
                }
                it.type == KeyEventType.KeyDown && overflow?.invoke() == true
            },
        focusRequester = focusRequester,
        upFocusRequester = upFocusRequester,
        onFocusChanged = { if (it) onFocused(entry) },
        onClick = { onClick(entry) },
    )
}

/**
 * Fiche TMDB d'une personne (ouverte par [AppRootPersonDetailsActions.openTmdbPersonSheet]) :
 * biographie, filmographie ([CreditItemContent] : OK cherche le titre dans le catalogue) et « Fermer ».
 */
@Composable
internal fun TmdbPersonSheet(state: AppRootRenderLayerHostState) {
    val details = state.playbackDetailsState
    val target = details.tmdbPersonDialogTargetState.value ?: return
    val person = details.tmdbPersonDialogDataState.value
    val actions = state.personActions
    val biographyFocus = remember { FocusRequester() }
    val filmographyFocus = remember { FocusRequester() }
    val restoredCreditFocus = remember { FocusRequester() }
    val closeBottomFocus = remember { FocusRequester() }
    val restoredCreditBring = remember { BringIntoViewRequester() }
    val focusCreditKeyOnOpen = details.tmdbPersonDialogFocusCreditKeyState.value
    val credits = person?.knownFor.orEmpty()
    NetflixDialog(title = person?.name ?: target.name, onDismiss = actions::dismissPersonDialogs) {
        val bio = when {
            details.tmdbPersonDialogLoadingState.value -> "Chargement…"
            person == null -> details.tmdbPersonDialogErrorState.value ?: "Fiche TMDB indisponible."
            else -> person.biography?.takeIf { it.isNotBlank() } ?: "Aucune biographie."
        }
        Text(bio, color = Color.White, fontSize = 15.sp, modifier = Modifier.focusRequester(biographyFocus).focusable())
        if (credits.isNotEmpty()) {
            Spacer(Modifier.height(12.dp))
            Text("Filmographie", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            val item = CreditItemContent(credits, focusCreditKeyOnOpen, restoredCreditBring, restoredCreditFocus, filmographyFocus, credits,
                biographyFocus, closeBottomFocus) { title, key -> actions.openCatalogSearchForTitle(title, key) }
            LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(credits.size, CreditItemKey({ i, credit -> "$i:${creditFocusKey(credit)}" }, credits), CreditItemType(credits)) { item(this, it) }
            }
        }
        Spacer(Modifier.height(12.dp))
        NetflixDialogButton("Fermer", Modifier.width(120.dp).focusRequester(closeBottomFocus), actions::dismissPersonDialogs)
    }
    LaunchedEffect(person) {
        if (person == null) return@LaunchedEffect
        runCatching {
            when {
                credits.any { creditFocusKey(it) == focusCreditKeyOnOpen } -> {
                    restoredCreditBring.bringIntoView()
                    restoredCreditFocus.requestFocus()
                }
                credits.isNotEmpty() && !details.tmdbPersonDialogFocusBioState.value -> filmographyFocus.requestFocus()
                else -> biographyFocus.requestFocus()
            }
        }
    }
}
