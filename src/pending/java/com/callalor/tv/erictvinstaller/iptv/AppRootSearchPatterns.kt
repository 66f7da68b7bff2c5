/*
 * Precompiles the regular expressions for reading a free-text TV and catalog search query. They
 * cover intent keywords (movie, series, person, radio, live, replay, sport, time windows),
 * French-channel constraints, and per-entry matchers built from the alias, channel, genre and
 * number-word lists. Every hand-written pattern uses lowercase unaccented ASCII, so it only
 * matches text already folded to that form. The list-derived values are built once, when the
 * object is first accessed. Every list entry except the number words goes through
 * normalizeForSearch, and the lists that check for an empty result skip such entries.
 */
package com.callalor.tv.erictvinstaller.iptv

import kotlin.text.Regex

/**
 * Kotlin initializes an object on first access, so any failure in the appRootAi lists or in
 * normalizeForSearch surfaces at that first use.
 */
private object AppRootSearchPatterns {
    /**
     * Holds one alias in two forms plus a matcher: the normalized text with its separators and the
     * same text with separators removed.
     */
    class Alias(
        val normalized: String,
        val compact: String,
        val wordRegex: Regex
    )

    class ChannelAlias(
        val clean: String,
        val compact: String,
        val wordRegex: Regex
    )

    /**
     * Unlike the alias classes, keeps no separator-free form.
     */
    class ChannelHint(
        val normalized: String,
        val wordRegex: Regex
    )

    class NumberWord(
        val wordRegex: Regex,
        val digit: String,
        val digitRegex: Regex,
        val word: String
    )

    /**
     * Collapses any run of characters outside a-z and 0-9, so "ab-c 2" becomes "abc2" when
     * replaced with "" or "ab c 2" when replaced with a space.
     */
    val compactSeparator = Regex("[^a-z0-9]+")
    /**
     * Same as compactSeparator but keeps '+', so genre terms that contain a plus stay intact.
     */
    val genreSeparator = Regex("[^a-z0-9+]+")
    val whitespace = Regex("\\s+")
    /**
     * Accepts only whole four-digit years from 1900 to 2099; "2015" matches, "12015" does not.
     */
    val year = Regex("\\b(19\\d{2}|20\\d{2})\\b")

    /**
     * The \\w* suffixes accept inflected forms, so "plus regardes" and "meilleures" both match.
     */
    val popularityIntent =
        Regex("\\b(?:meilleur\\w*|populaire|populaires|tendance|tendances|top|plus\\s+regarde\\w*|plus\\s+vu\\w*|actuel\\w*|moment)\\b")
    val popularityWantsMovie =
        Regex("\\b(?:film|films|flim|flims|movie|movies)\\b")
    val popularityWantsSeries =
        Regex("\\b(?:serie|series|saison|episode|tv\\s+show|shows)\\b")

    val catalogContentHint =
        Regex("\\b(?:film|films|flim|flims|movie|movies|cinema|vod|serie|series|saison|episode|episodes|tv\\s+show|shows|acteur|actrice|joue\\s+par|realisateur|realisatrice|realise\\s+par|casting|synopsis|resume|bande\\s+annonce|trailer|annee|sortie)\\b")
    val catalogWantsMovie =
        Regex("\\b(?:film|films|flim|flims|movie|movies|cinema|vod|bande\\s+annonce|trailer|synopsis|resume|annee|sortie)\\b")
    val catalogWantsSeries =
        Regex("\\b(?:serie|series|saison|episode|episodes|tv\\s+show|shows)\\b")
    val catalogWantsPerson =
        Regex("\\b(?:avec|acteur|actrice|joue\\s+par|realisateur|realisatrice|realise\\s+par|casting)\\b")
    /**
     * Builds one list of regexes per genre definition, in definition order, so index i belongs to
     * definition i. Edges are whitespace or string ends instead of \\b, because \\b finds no
     * boundary next to a '+' at the edge of a term.
     */
    val catalogGenreTermRegexes =
        appRootAiCatalogGenreDefs.map { definition ->
            definition.terms.mapNotNull { term ->
                normalizeForSearch(term)
                    .takeIf { it.isNotBlank() }
                    ?.let { Regex("(^|\\s)${Regex.escape(it)}(\\s|$)") }
            }
        }
    /**
     * Group 1 captures everything after the keyword up to the end of the query, e.g. "film avec
     * alpha beta" yields "alpha beta".
     */
    val personNeedlePatterns = listOf(
        Regex("\\b(?:avec|acteur|actrice|joue\\s+par|casting)\\s+(.+)$"),
        Regex("\\b(?:realisateur|realisatrice|realise\\s+par)\\s+(.+)$"),
        Regex("\\b(?:film|films|flim|flims|serie|series)\\s+de\\s+(.+)$")
    )
    /**
     * \\s* allows no space at all, so both "de 2010" and "en2010" match.
     */
    val personNeedleYearPrefixed =
        Regex("\\b(?:de|en|annee|sortie)\\s*(?:19\\d{2}|20\\d{2})\\b")
    val personNeedleYear =
        Regex("\\b(?:19\\d{2}|20\\d{2})\\b")
    /**
     * Whole-word list of filler words, e.g. content kinds, time words and role words, that can
     * appear around a person's name in a query.
     */
    val personNeedleNoise =
        Regex("\\b(?:film|films|flim|flims|serie|series|saison|episode|episodes|chaine|chaines|radio|programme|tv|tele|ce|soir|demain|aujourdhui|maintenant|avec|acteur|actrice|realisateur|realisatrice)\\b")
    val radioIntent = Regex("\\b(?:radio|radios|fm)\\b")
    val liveIntent = Regex("\\b(?:chaine|chaines|tv|tele|television|direct)\\b")
    val replayIntent =
        Regex("\\b(?:replay|rattrapage|rediffusion|hier|avant\\s+hier|rate|manque)\\b")
    val programSearchIntent =
        Regex("\\b(?:programme|programmes|emission|diffuse\\w*|direct|sur\\s+quelle\\s+chaine|quelle\\s+chaine|a\\s+la\\s+tele|tv|tele|television)\\b")
    val broadTvRecommendation =
        Regex("\\b(?:quoi\\s+regarder|regarder\\s+quoi|voir\\s+quoi|que\\s+regarder|que\\s+voir|quoi\\s+ce\\s+soir|quoi\\s+de\\s+beau|quoi\\s+de\\s+bien|quoi\\s+de\\s+sympa|il\\s+y\\s+a\\s+quoi|tu\\s+me\\s+proposes|propose\\s+moi|conseille\\s+moi|une\\s+idee|des\\s+idees|je\\s+sais\\s+pas\\s+quoi\\s+regarder)\\b")
    /**
     * \\s* lets "primetime" and "prime time" both match.
     */
    val tonightIntent =
        Regex("\\b(?:ce\\s+soir|soir\\b|soiree\\b|programme\\s+du\\s+soir|prime\\s*time|premiere\\s+partie\\s+de\\s+soiree)\\b")
    val temporalHint =
        Regex("\\b(?:journee|matin|matinee|midi|apres\\s+midi|demain|week\\s*end|weekend|samedi|dimanche|maintenant|actuellement|en\\s+ce\\s+moment)\\b")
    val lookupFootball =
        Regex("\\b(?:foot|football|fifa)\\b")
    val lookupRugby =
        Regex("\\brugby\\b")
    val lookupTennis =
        Regex("\\btennis\\b")
    val lookupBasket =
        Regex("\\bbasket\\b")
    /**
     * Accepts "demain" and "soir"/"soiree" in either order. Any text this matches also matches
     * windowTomorrow, so telling them apart needs this test first.
     */
    val windowTomorrowNight =
        Regex("\\b(?:demain\\s+soir|soir\\s+demain|demain\\s+soiree|soiree\\s+demain)\\b")
    val windowTomorrow =
        Regex("\\bdemain\\b")
    val windowNow =
        Regex("\\b(?:maintenant|actuellement|en\\s+ce\\s+moment|en\\s+direct)\\b")
    val windowTodayDay =
        Regex("\\b(?:journee|matin|matinee|midi|apres\\s+midi)\\b")
    val windowWeekend =
        Regex("\\b(?:week\\s*end|weekend|samedi|dimanche)\\b")
    /**
     * \\b keeps these to standalone tokens: "2" matches in "canal 2" but not in "24" or "2e".
     */
    val rtsDeuxWord = Regex("\\bdeux\\b")
    val rtsDeuxDigit = Regex("\\b2\\b")
    val rtsUnWord = Regex("\\bun\\b")
    val rtsUnDigit = Regex("\\b1\\b")
    /**
     * Examples: A matches "chaine fr", B matches "les chaines francaises" or "en francais", C
     * matches "programmes tv francais".
     */
    val frenchChannelConstraintA =
        Regex("\\bchaines?\\s+(?:francais|francaise|francaises|fr)\\b")
    val frenchChannelConstraintB =
        Regex("\\b(?:sur|des|les|en)\\s+(?:chaines?\\s+)?(?:francais|francaise|francaises)\\b")
    val frenchChannelConstraintC =
        Regex("\\bprogrammes?\\s+(?:tv\\s+)?(?:francais|francaise|francaises)\\b")
    /**
     * Matches "fr" only as a whitespace-delimited token, including at the start or end of the
     * text.
     */
    val frenchChannelFrToken =
        Regex("(^|\\s)fr(\\s|$)")
    val sportIntent =
        Regex("\\b(?:match\\w*|equipe\\s+de\\s+france|football|foot|rugby|tennis|basket|sport|coupe|ligue|uefa|fifa)\\b")
    val sportProgram =
        Regex("\\b(?:football|foot|rugby|tennis|basket|sport|match|coupe|ligue|uefa|fifa|qualification)\\b")
    val broadTvProgramKind =
        Regex("\\b(?:film|telefilm|serie|sport|football|foot|tennis|rugby|basket|documentaire|magazine|emission|divertissement)\\b")

    /**
     * Each alias that is blank after normalization is dropped. So is an alias made only of
     * separators, whose compact form comes out empty.
     */
    val liveSearchAliases =
        appRootAiLiveSearchAliases
            .mapNotNull { alias ->
                val normalized = normalizeForSearch(alias).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val compact = normalizeForSearch(alias).replace(compactSeparator, "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Alias(
                    normalized = normalized,
                    compact = compact,
                    wordRegex = Regex("(^|\\s)${Regex.escape(normalized)}(\\s|$)")
                )
            }
    val radioSearchAliases =
        appRootAiRadioSearchAliases
            .mapNotNull { alias ->
                val normalized = normalizeForSearch(alias).takeIf { it.isNotBlank() } ?: return@mapNotNull null
                val compact = normalizeForSearch(alias).replace(compactSeparator, "").takeIf { it.isNotBlank() } ?: return@mapNotNull null
                Alias(
                    normalized = normalized,
                    compact = compact,
                    wordRegex = Regex("(^|\\s)${Regex.escape(normalized)}(\\s|$)")
                )
            }
    /**
     * distinct() runs on the raw strings, so two sources that normalize to the same clean text
     * both produce an entry. clean joins words with single spaces, and compact removes those
     * spaces.
     */
    val explicitProgramChannelAliases =
        (appRootAiLiveSearchAliases + appRootAiProgramCandidateChannels + appRootAiFrenchProgramChannelHints)
            .distinct()
            .mapNotNull { source ->
                val clean = normalizeForSearch(source).replace(compactSeparator, " ").trim()
                // Discards one-character results, such as a lone letter or digit.
                if (clean.length < 2) return@mapNotNull null
                ChannelAlias(
                    clean = clean,
                    compact = clean.replace(" ", ""),
                    wordRegex = Regex("(^|\\s)${Regex.escape(clean)}(\\s|$)")
                )
            }
    /**
     * Unlike explicitProgramChannelAliases, applies no minimum length, so a single-character hint
     * is kept.
     */
    val frenchProgramChannelHints =
        appRootAiFrenchProgramChannelHints.mapNotNull { hint ->
            val clean = normalizeForSearch(hint)
                .replace(compactSeparator, " ")
                .trim()
                .takeIf { it.isNotBlank() }
                ?: return@mapNotNull null
            ChannelHint(
                normalized = clean,
                wordRegex = Regex("(^|\\s)${Regex.escape(clean)}(\\s|$)")
            )
        }
    /**
     * Each pair is destructured as (word, digit). Both forms are escaped and bounded by \\b, so a
     * digit like "1" does not match inside "10".
     */
    val channelNumberWords =
        appRootAiChannelNumberWords.map { (word, digit) ->
            NumberWord(
                wordRegex = Regex("\\b${Regex.escape(word)}\\b"),
                digit = digit,
                digitRegex = Regex("\\b${Regex.escape(digit)}\\b"),
                word = word
            )
        }
}
