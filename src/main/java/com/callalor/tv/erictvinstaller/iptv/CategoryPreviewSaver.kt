package com.callalor.tv.erictvinstaller.iptv

import androidx.compose.runtime.MutableState

/**
 * Enregistre l'aperçu de la catégorie VOD sélectionnée dans [CategoryPreviewCache]
 * pour [AppRootVodSectionHost].
 */
internal class CategoryPreviewSaver(
    private val vodCategories: List<XtreamCategory>,
    private val streams: List<XtreamStream>,
    private val posterLoadedType: ContentType?,
    private val posterLoadedCategoryId: Int?,
    private val categoryPreviewCache: CategoryPreviewCache,
    private val selectedCatIndex: MutableState<Int>,
) : () -> Unit {

    /**
     * An out-of-range selected index returns without saving. This includes any index on an empty
     * category list.
     */
    fun save() {
        // On ne le fait que si les streams chargés appartiennent à la catégorie sélectionnée.
        val cat = vodCategories.getOrNull(selectedCatIndex.value) ?: return
        // A null posterLoadedType or posterLoadedCategoryId also fails these checks, so nothing is
        // saved.
        if (streams.isEmpty() || posterLoadedType != ContentType.VOD || posterLoadedCategoryId != cat.id) return
        // The preview is stored under the VOD type and the category id.
        categoryPreviewCache.putPreview(ContentType.VOD, cat.id, cat.name, streams)
    }

    override fun invoke() {
        save()
    }
}
