/*
 * Holds the editable settings of a start-page window as an immutable snapshot, with the values
 * from initial() kept beside the working values. Each select function returns a modified copy, and
 * result() compares working values against initial ones. A stored mode is split into a page plus a
 * per-section launch choice, so "tv" with a launch other than NONE stands for "direct" and "radio"
 * with one stands for "direct_radio". The direct-launch flag can only be edited when an initial
 * value was given.
 */
package com.callalor.tv.erictvinstaller.iptv

data class StartPageWindowState(
    val initialStartPage: TvStartPageState,
    val initialDestinations: TvStartDestinationsState,
    val initialDirectLaunch: Boolean?,
    val page: String,
    val tvLaunch: StartPageLaunch,
    val channelId: String,
    val channelName: String,
    val radioLaunch: StartPageLaunch,
    val radioId: String,
    val radioName: String,
    val destinations: TvStartDestinationsState,
    val directLaunch: Boolean?
) {
    /**
     * Rebuilds the stored mode from page and launch. For example, page "tv" with tvLaunch LAST
     * gives "direct", page "radio" with NONE gives "radio", and any other page is returned
     * unchanged.
     */
    val mode: String
        get() = when {
            page == "tv" && tvLaunch != StartPageLaunch.NONE -> "direct"
            page == "radio" && radioLaunch != StartPageLaunch.NONE -> "direct_radio"
            else -> page
        }

    val detailsType: ContentType?
        get() = detailsTypeFor(page)

    /**
     * A null initial flag means direct launch is not offered, which also hides it from
     * advancedVisible and turns selectDirectLaunch into a no-op.
     */
    val directLaunchVisible: Boolean
        get() = initialDirectLaunch != null

    val advancedVisible: Boolean
        get() = directLaunchVisible || detailsType != null

    fun selectPage(page: String): StartPageWindowState {
        // A direct mode maps back to its section page and keeps an existing launch choice,
        // defaulting to LAST when that choice was NONE. Other values only replace page, so
        // selecting "tv" while tvLaunch is not NONE still yields mode "direct".
        val normalized = StartPagePolicy.normalizeMode(page)
        return when (normalized) {
            "direct" -> copy(page = "tv", tvLaunch = tvLaunch.takeIf { it != StartPageLaunch.NONE } ?: StartPageLaunch.LAST)
            "direct_radio" -> copy(page = "radio", radioLaunch = radioLaunch.takeIf { it != StartPageLaunch.NONE } ?: StartPageLaunch.LAST)
            else -> copy(page = normalized)
        }
    }

    /**
     * FIXED is only accepted once a channel id is stored; otherwise the launch falls back to LAST.
     */
    fun selectTvLaunch(launch: StartPageLaunch): StartPageWindowState = copy(
        tvLaunch = if (launch == StartPageLaunch.FIXED && channelId.isBlank()) StartPageLaunch.LAST else launch
    )

    /**
     * The id is trimmed first. A blank id switches to LAST but leaves the previously stored id and
     * name in place.
     */
    fun selectFixedChannel(id: String, name: String): StartPageWindowState {
        val trimmedId = id.trim()
        return if (trimmedId.isBlank()) {
            copy(tvLaunch = StartPageLaunch.LAST)
        } else {
            copy(tvLaunch = StartPageLaunch.FIXED, channelId = trimmedId, channelName = name.trim())
        }
    }

    fun selectRadioLaunch(launch: StartPageLaunch): StartPageWindowState = copy(
        radioLaunch = if (launch == StartPageLaunch.FIXED && radioId.isBlank()) StartPageLaunch.LAST else launch
    )

    fun selectFixedRadio(id: String, name: String): StartPageWindowState {
        val trimmedId = id.trim()
        return if (trimmedId.isBlank()) {
            copy(radioLaunch = StartPageLaunch.LAST)
        } else {
            copy(radioLaunch = StartPageLaunch.FIXED, radioId = trimmedId, radioName = name.trim())
        }
    }

    fun selectDestination(type: ContentType, destination: TvStartDestination): StartPageWindowState {
        val next = when (type) {
            ContentType.LIVE -> destinations.copy(tv = destination)
            ContentType.VOD -> destinations.copy(movies = destination)
            ContentType.SERIES -> destinations.copy(series = destination)
            ContentType.RADIO -> destinations.copy(radio = destination)
        }
        return copy(destinations = next)
    }

    /**
     * Resolves the chosen option against the destination currently held for that type and the
     * given groups, then stores the result through selectDestination.
     */
    fun selectOpenChoice(type: ContentType, choice: StartPageOpenChoice, groups: List<Pair<String, String>>): StartPageWindowState {
        val current = destinationFor(type)
        return selectDestination(type, startPageDestinationForChoice(choice, current, groups))
    }

    fun destinationFor(type: ContentType): TvStartDestination = SectionStartDestinationStore.destinationFor(destinations, type)

    /**
     * Ignored when there was no initial flag, so directLaunch then stays null for result().
     */
    fun selectDirectLaunch(enabled: Boolean): StartPageWindowState =
        if (directLaunchVisible) copy(directLaunch = enabled) else this

    // Each part of the result is null when it matches the initial value (stamps ignored).
    fun result(): StartPageWindowResult {
        // Channel fields are only carried for a FIXED launch in the matching direct mode. For
        // example, mode "direct" with tvLaunch LAST yields an empty id and an empty name.
        val (nextChannelId, nextChannelName) = when (mode) {
            "direct" -> if (tvLaunch == StartPageLaunch.FIXED) channelId to channelName else "" to ""
            "direct_radio" -> if (radioLaunch == StartPageLaunch.FIXED) radioId to radioName else "" to ""
            else -> "" to ""
        }
        // Both sides pass through normalizeState, so a difference in normalization alone is not
        // reported as a change.
        val candidatePage = StartPagePolicy.normalizeState(TvStartPageState(mode = mode, channelId = nextChannelId, channelName = nextChannelName))
        // The stamp is zeroed so a stamp difference alone does not count as a change.
        val comparableInitial = StartPagePolicy.normalizeState(initialStartPage.copy(updatedAtMs = 0L))
        val candidateDestinations = destinations.copy(updatedAtMs = 0L)
        val comparableDestinations = initialDestinations.copy(updatedAtMs = 0L)
        // directLaunch is reported only when it is visible and differs from the initial flag. For
        // example, an initial false and a current true yields true.
        return StartPageWindowResult(
            startPage = candidatePage.takeIf { it != comparableInitial },
            destinations = candidateDestinations.takeIf { it != comparableDestinations },
            directLaunch = directLaunch?.takeIf { directLaunchVisible && it != initialDirectLaunch }
        )
    }

    companion object {
        fun detailsTypeFor(page: String): ContentType? = when (page) {
            "tv" -> ContentType.LIVE
            "movies" -> ContentType.VOD
            "series" -> ContentType.SERIES
            "radio" -> ContentType.RADIO
            else -> null
        }

        fun initial(
            startPage: TvStartPageState,
            destinations: TvStartDestinationsState,
            directLaunch: Boolean?
        ): StartPageWindowState {
            // Splits the stored mode into page plus launch: "direct" becomes page "tv" and
            // "direct_radio" becomes page "radio". A blank trimmed channel id gives LAST,
            // otherwise FIXED, and the name is kept only when the id is not blank.
            val initialMode = StartPagePolicy.normalizeMode(startPage.mode)
            val initialChannelId = startPage.channelId.trim()
            val initialChannelName = startPage.channelName.trim()
            val isTvLaunch = initialMode == "direct"
            val isRadioLaunch = initialMode == "direct_radio"
            val page = when {
                isTvLaunch -> "tv"
                isRadioLaunch -> "radio"
                else -> initialMode
            }
            return StartPageWindowState(
                initialStartPage = startPage,
                initialDestinations = destinations,
                initialDirectLaunch = directLaunch,
                page = page,
                tvLaunch = when {
                    !isTvLaunch -> StartPageLaunch.NONE
                    initialChannelId.isBlank() -> StartPageLaunch.LAST
                    else -> StartPageLaunch.FIXED
                },
                channelId = if (isTvLaunch) initialChannelId else "",
                channelName = if (isTvLaunch && initialChannelId.isNotBlank()) initialChannelName else "",
                radioLaunch = when {
                    // The stored state has a single channel pair. For direct_radio that pair fills
                    // radioId and radioName, and the TV channel fields stay empty.
                    !isRadioLaunch -> StartPageLaunch.NONE
                    initialChannelId.isBlank() -> StartPageLaunch.LAST
                    else -> StartPageLaunch.FIXED
                },
                radioId = if (isRadioLaunch) initialChannelId else "",
                radioName = if (isRadioLaunch && initialChannelId.isNotBlank()) initialChannelName else "",
                destinations = destinations,
                directLaunch = directLaunch
            )
        }
    }
}
