package com.callalor.tv.erictvinstaller.iptv

/**
 * verifyStartupWorkIdentity returns UNVERIFIED when no provider details arrive in time.
 */
internal enum class StartupWorkIdentityVerdict {
    /** Identité fournisseur ou année concordante avec la TMDB ciblée. */
    COMPATIBLE,
    /** Une preuve Xtream contredit la TMDB ciblée : fournisseur ou année hors tolérance. */
    CONTRADICTED,
    /** Aucun détail fournisseur obtenu dans le délai imparti. */
    UNVERIFIED,
}
