package com.callalor.tv.erictvinstaller.iptv

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Ordre canonique du contrôle synchrone des listes paresseuses.
 *
 * Une identité Xtream explicite gagne toujours : elle doit être acceptée ou refusée, sans être
 * remplacée par une année que le fournisseur contredit. En revanche, son absence ne prouve rien :
 * le guard retombera alors sur l'année.
 */
internal fun startupListIdentityVerdict(
    expectedTmdbId: Int,
    catalogueProviderTmdbId: Int?,
): StartupWorkIdentityVerdict? {
    // UNKNOWN gives null, so the caller falls back to the year instead of deciding here.
    return when (ProviderWorkIdentityRule.compare(catalogueProviderTmdbId, expectedTmdbId)) {
        ProviderWorkIdentityRule.Verdict.SAME ->
            StartupWorkIdentityVerdict.COMPATIBLE

        ProviderWorkIdentityRule.Verdict.DIFFERENT ->
            StartupWorkIdentityVerdict.CONTRADICTED

        ProviderWorkIdentityRule.Verdict.UNKNOWN -> null
    }
}

/**
 * Contrôle de sécurité pour un flux choisi hors recherche métadonnée !!!
 *
 * L'identité fournisseur décide en premier ; à défaut, l'année du catalogue est comparée à
 * l'année attendue. Si l'année ne tranche pas, les détails du flux choisi sont récupérés dans
 * le délai imparti ; sans réponse, le verdict reste non vérifié.
 */
internal suspend fun verifyStartupWorkIdentity(
    expectedTmdbId: Int,
    expectedYear: Int?,
    catalogueYear: Int?,
    timeoutMs: Long = 8_000L,
    catalogueProviderTmdbId: Int? = null,
    fetchChosenDetails: suspend () -> StartupProviderWorkIdentity?,
): StartupWorkIdentityVerdict {
    // A provider identity that is present settles the verdict before any year is looked at.
    startupListIdentityVerdict(
        expectedTmdbId = expectedTmdbId,
        catalogueProviderTmdbId = catalogueProviderTmdbId,
    )?.let { return it }

    // Sans identité fournisseur, une année identique suffit.
    if (expectedYear != null && catalogueYear == expectedYear) {
        return StartupWorkIdentityVerdict.COMPATIBLE
    }
    // Only a year outside the yearCompatible tolerance contradicts. A missing year on either side
    // falls through to the details fetch.
    if (expectedYear != null &&
        catalogueYear != null &&
        !TitleNormalizer.yearCompatible(catalogueYear, expectedYear)
    ) {
        return StartupWorkIdentityVerdict.CONTRADICTED
    }

    // Both a timeout and a null fetch result give UNVERIFIED, never COMPATIBLE.
    val details = withTimeoutOrNull(timeoutMs) { fetchChosenDetails() }
        ?: return StartupWorkIdentityVerdict.UNVERIFIED

    return classifyStartupProviderIdentity(expectedTmdbId, expectedYear, details)
}
