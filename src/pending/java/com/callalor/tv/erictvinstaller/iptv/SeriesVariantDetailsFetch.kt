/*
 * Fetches details for one series variant through XtreamDetailsRequestCache, returning the pair of
 * optional error text and optional series details, tagged with the variant purpose.
 */
package com.callalor.tv.erictvinstaller.iptv

internal class SeriesVariantDetailsFetch(
    private val option: CatalogTitleIndex.Match,
    private val api: XtreamApi,
) {
    suspend operator fun invoke(): Pair<String?, XtreamSeriesDetails?> = XtreamDetailsRequestCache.getOrFetchSeries(
        seriesId = option.id,
        api = api,
        purpose = "series_detail_variant"
    )
}
