package com.callalor.tv.erictvinstaller.iptv

/** Play Store / standard builds: no keyboard-only bypass unless this flag is set. */
const val PLAY_STORE_SEARCH_KEYBOARD_ONLY: Boolean = false

/** Amazon Fire OS versions on which search uses the keyboard only. */
val FIRE_OS_VERSIONS_SEARCH_KEYBOARD_ONLY: Set<String> = setOf(
    "8.1.8.5",
)

/** True only on Fire TV with a build listed in [FIRE_OS_VERSIONS_SEARCH_KEYBOARD_ONLY]. */
fun fireTvSearchKeyboardOnly(isAmazonFireTv: Boolean, fireOsVersion: String?): Boolean =
    isAmazonFireTv && fireOsVersion != null && fireOsVersion in FIRE_OS_VERSIONS_SEARCH_KEYBOARD_ONLY

/**
 * True when search must skip dictation: Play Store builds with [playKeyboardOnly] set, or a listed Fire OS build.
 * [playKeyboardOnly] is usually [PLAY_STORE_SEARCH_KEYBOARD_ONLY].
 */
fun searchKeyboardOnly(
    fireTvKeyboardOnly: Boolean,
    playStore: Boolean = true,
    playKeyboardOnly: Boolean = PLAY_STORE_SEARCH_KEYBOARD_ONLY,
): Boolean = (playStore && playKeyboardOnly) || fireTvKeyboardOnly

/**
 * True when the search *button* should open the keyboard instead of dictation: Play Store
 * builds with [playKeyboardOnly] set.
 */
fun searchButtonOpensKeyboard(
    playStore: Boolean = true,
    playKeyboardOnly: Boolean = PLAY_STORE_SEARCH_KEYBOARD_ONLY,
): Boolean = playStore && playKeyboardOnly

/**
 * Extract a Fire OS version (“8.1.8.5”, …) from a "Fire OS x.y.z.w" version name or, failing that,
 * from a build code found in [buildFields], whose four digits are joined with dots.
 *
 * Returns null when no version is found.
 */
fun parseFireOsVersion(versionName: String?, buildFields: List<String?> = emptyList()): String? {
    // 1. "Fire OS 8.1.8.5" in the version name
    versionName?.let { name ->
        FIRE_OS_NAME_REGEX.find(name)?.groupValues?.get(1)?.takeIf { it.isNotBlank() }?.let { return it }
    }
    // 2. Fire OS build codes: BS6238.7254 → "6.2.3.8"
    for (raw in buildFields) {
        // Null entries are skipped; the search moves on to the next field.
        val code = raw ?: continue
        FIRE_OS_BUILD_CODE_REGEX.find(code)?.groupValues?.get(1)?.let { digits ->
            return digits.toList().joinToString(".")
        }
    }
    // Reached when neither source matches, so fireTvSearchKeyboardOnly gives false.
    return null
}

/**
 * Needs 2 to 5 dotted numbers after "Fire OS", matched ignoring case; "Fire OS 8" alone does not
 * match, so the build codes are tried next.
 */
private val FIRE_OS_NAME_REGEX = Regex("""Fire OS\s+(\d+(?:\.\d+){1,4})""", RegexOption.IGNORE_CASE)

/** Matches an embedded `…BS6238.7254` Fire OS build code (not preceded by a letter/digit). */
private val FIRE_OS_BUILD_CODE_REGEX = Regex("""(?<![A-Za-z0-9])[A-Z]S(\d{4})[/.]\d{3,6}""")
