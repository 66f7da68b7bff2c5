package com.callalor.tv.erictvinstaller.iptv

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import com.callalor.tv.erictvinstaller.iptv.db.UserDao
import kotlinx.coroutines.CoroutineScope

/**
 * Hôte des dialogues de l'écran principal (gestion d'une chaîne, d'une catégorie, groupes FHD,
 * contrôle parental), dessiné au-dessus de la section. Il reçoit les demandes en cours et leurs
 * états pour les lire et les effacer. La gestion d'une catégorie (la masquer) est affichée ; les
 * dialogues de gestion d'une chaîne et des groupes viennent avec les favoris et groupes.
 */
@Composable
internal fun AppRootMainContentDialogsHost(
    liveFlagRequest: StreamManageRequest?,
    vodFlagRequest: StreamManageRequest?,
    liveFlagStream: XtreamStream?,
    liveFranceFhdFlagCandidates: List<FranceFhdSubGroupCandidate>,
    vodFlagStream: XtreamStream?,
    seriesFlagRequest: StreamManageRequest?,
    liveCategoryFlagRequest: CategoryManageRequest?,
    seriesFlagStream: XtreamStream?,
    radioFlagStream: XtreamStream?,
    vodCategoryFlagRequest: CategoryManageRequest?,
    seriesCategoryFlagRequest: CategoryManageRequest?,
    radioCategoryFlagRequest: CategoryManageRequest?,
    preferences: SharedPreferences,
    context: Context,
    serverUrl: String,
    username: String,
    uiState: AppRootUiState,
    userDao: UserDao,
    scope: CoroutineScope,
    categories: List<XtreamCategory>,
    selectedCategoryIndex: Int,
    streams: List<XtreamStream>,
    playingItem: PlayingItem?,
    liveRadioNowPlaying: RadioNowPlaying?,
    livePreviewState: LivePreviewState?,
    playbackState: AppRootPlaybackUiState,
    focusedIndex: Int,
    focusedRow: Int,
    searchOpen: Boolean,
    liveFlagRequestState: MutableState<StreamManageRequest?>,
    vodFlagRequestState: MutableState<StreamManageRequest?>,
    vodFlagStreamState: MutableState<XtreamStream?>,
    radioFlagStreamState: MutableState<XtreamStream?>,
    liveFlagStreamState: MutableState<XtreamStream?>,
    seriesFlagStreamState: MutableState<XtreamStream?>,
    liveFranceFhdFlagCandidatesState: MutableState<List<FranceFhdSubGroupCandidate>>,
    seriesFlagRequestState: MutableState<StreamManageRequest?>,
    liveCategoryFlagRequestState: MutableState<CategoryManageRequest?>,
    vodCategoryFlagRequestState: MutableState<CategoryManageRequest?>,
    seriesCategoryFlagRequestState: MutableState<CategoryManageRequest?>,
    radioCategoryFlagRequestState: MutableState<CategoryManageRequest?>,
    categoriesState: MutableState<List<XtreamCategory>>,
    selectedCategoryIndexState: MutableState<Int>,
    streamsState: MutableState<List<XtreamStream>>,
    onPlayingItemChanged: (PlayingItem) -> Unit,
    onIndexChanged: (Int) -> Unit,
    focusedIndexState: MutableState<Int>,
    focusedRowState: MutableState<Int>,
    showParentalDialogState: MutableState<Boolean>,
    searchOpenState: MutableState<Boolean>,
    showRenameDialogState: MutableState<Boolean>,
    showDeleteDialogState: MutableState<Boolean>,
    onManageAction: (ContentType, XtreamStream, String?, () -> Unit) -> Unit,
    categoryParentalController: AppRootCategoryParentalController,
    liveRadioCatalogActions: AppRootLiveRadioCatalogActions,
    onRefresh: () -> Unit,
    onLoadCategoryStreams: suspend (ContentType, Int) -> Unit,
    onLoadCategory: suspend (ContentType, Int) -> XtreamCategory?,
    onParentalTarget: (ParentalTarget) -> Unit,
    onLiveFlag: (Boolean) -> Unit,
    onParentalChanged: () -> Unit,
    isParentalAllowed: (String, Int) -> Boolean,
    isParentalLocked: (String, Int) -> Boolean,
    modifier: Modifier = Modifier,
    onOpenFranceFhdGroups: () -> Unit = {},
) {
    // The category manage request (held OK on a category of the sidebar) opens its dialog.
    vodCategoryFlagRequest?.let { request ->
        CategoryManageDialog(request, categoryParentalController, onOpenFranceFhdGroups) { vodCategoryFlagRequestState.value = null }
    }
}

/** Gestion d'une catégorie : la masquer de la liste (Paramètres › Catégories la réaffiche). */
@Composable
private fun CategoryManageDialog(request: CategoryManageRequest, controller: AppRootCategoryParentalController, onOpenFranceFhdGroups: () -> Unit, onClose: () -> Unit) {
    val category = request.category ?: return
    NetflixDialog(title = request.title, onDismiss = onClose) {
        // The provider's France FHD category offers its channels as FHD groups (FranceFhdGroupsDialog).
        if (isFranceFhdTvCategory(category)) NetflixDialogButton("Choisir les groupes FHD", onClick = {
            onClose()
            onOpenFranceFhdGroups()
        })
        NetflixDialogButton("Masquer la catégorie", onClick = {
            controller.setCategoryHidden(request.contentType, category, true)
            onClose()
        })
    }
}
