/*
 * Collects default endpoint URLs, SharedPreferences key names and a list of default addresses for
 * the remote account code. Each of the ten DEFAULT_*_URL constants has a key of matching name,
 * such as KEY_REMOTE_BOOTSTRAP_URL for DEFAULT_BOOTSTRAP_URL. Nothing here reads or writes
 * preferences; the object only names entries and values.
 */
package com.callalor.tv.erictvinstaller.iptv.remote

object RemoteConfigPrefs {
    /**
     * All ten defaults share one host and path and differ only in the final script name; as const
     * val they are inlined into every place that uses them.
     */
    const val DEFAULT_BOOTSTRAP_URL = "https://tv-admin.example/iptv-admin/api/bootstrap.php"

    const val DEFAULT_VERSIONS_URL = "https://tv-admin.example/iptv-admin/api/versions.php"

    const val DEFAULT_PROFILE_DATA_URL = "https://tv-admin.example/iptv-admin/api/profile-data.php"

    const val DEFAULT_TV_PREFERENCES_URL = "https://tv-admin.example/iptv-admin/api/tv-preferences.php"

    const val DEFAULT_PLAYBACK_URL = "https://tv-admin.example/iptv-admin/api/playback.php"

    const val DEFAULT_SUBTITLES_URL = "https://tv-admin.example/iptv-admin/api/subtitles.php"

    const val DEFAULT_SUBSCRIPTION_TRAVEL_URL = "https://tv-admin.example/iptv-admin/api/subscription-travel.php"

    const val DEFAULT_DEVICE_RESET_URL = "https://tv-admin.example/iptv-admin/api/device-reset.php"

    const val DEFAULT_AI_SEARCH_URL = "https://tv-admin.example/iptv-admin/api/ai-search.php"

    const val DEFAULT_AI_SELECTION_URL = "https://tv-admin.example/iptv-admin/api/ai-selection.php"

    /**
     * Unlike every other key here, this one has no iptv_remote_ prefix, so stored data sits under
     * this exact name and renaming it would lose existing values.
     */
    const val KEY_REMOTE_ACCOUNT_TOKEN = "account_token"
    const val KEY_REMOTE_AI_SEARCH_URL = "iptv_remote_ai_search_url"
    const val KEY_REMOTE_AI_SELECTION_URL = "iptv_remote_ai_selection_url"
    const val KEY_REMOTE_BLOCK_REASON = "iptv_remote_block_reason"
    const val KEY_REMOTE_BOOTSTRAP_URL = "iptv_remote_bootstrap_url"
    /**
     * Read and trimmed by requestResetAllDevices; a missing or blank value makes the reset fail
     * before any network call.
     */
    const val KEY_REMOTE_CLIENT_ID = "iptv_remote_client_id"
    const val KEY_REMOTE_CLIENT_VERSION = "iptv_remote_client_version"
    const val KEY_REMOTE_DEFAULT_PLAYLIST_ID = "iptv_remote_default_playlist_id"
    const val KEY_REMOTE_DEVICE_ID = "iptv_remote_device_id"
    /**
     * Holds the positive reset version from the server, written by requestResetAllDevices only
     * after the local data reset has returned.
     */
    const val KEY_REMOTE_DEVICE_RESET_APPLIED_VERSION = "iptv_remote_device_reset_applied_version"
    const val KEY_REMOTE_DEVICE_RESET_LAST_AUTO_CHECK_MS = "iptv_remote_device_reset_last_auto_check_ms"
    const val KEY_REMOTE_DEVICE_RESET_URL = "iptv_remote_device_reset_url"
    const val KEY_REMOTE_GLOBAL_VERSION = "iptv_remote_global_version"
    const val KEY_REMOTE_LAST_BOOTSTRAP_AT_MS = "iptv_remote_last_bootstrap_at_ms"
    const val KEY_REMOTE_LAST_BOOTSTRAP_JSON = "iptv_remote_last_bootstrap_json"
    const val KEY_REMOTE_LAST_NETWORK_SYNC_AT_MS = "iptv_remote_last_network_sync_at_ms"
    const val KEY_REMOTE_LAST_SUBSCRIPTION_IDS = "iptv_remote_last_subscription_ids"
    const val KEY_REMOTE_LAST_VERSIONS_CHECK_AT_MS = "iptv_remote_last_versions_check_at_ms"
    /**
     * Boolean read with false as default; requestResetAllDevices refuses to run unless it is true.
     */
    const val KEY_REMOTE_MANAGED = "iptv_remote_managed"
    const val KEY_REMOTE_MESSAGE = "iptv_remote_message"
    const val KEY_REMOTE_PLAYBACK_LAST_PULL_MS_PREFIX = "iptv_remote_playback_last_pull_ms_"
    const val KEY_REMOTE_PLAYBACK_LAST_PUSH_MS_PREFIX = "iptv_remote_playback_last_push_ms_"
    const val KEY_REMOTE_PLAYBACK_URL = "iptv_remote_playback_url"
    const val KEY_REMOTE_PROFILE_DATA_URL = "iptv_remote_profile_data_url"
    const val KEY_REMOTE_PROFILE_DATA_VERSION = "iptv_remote_profile_data_version"
    const val KEY_REMOTE_SESSION_TOKEN = "iptv_remote_session_token"
    const val KEY_REMOTE_STATUS = "iptv_remote_status"
    const val KEY_REMOTE_SUBSCRIPTION_TRAVEL_URL = "iptv_remote_subscription_travel_url"
    const val KEY_REMOTE_SUBS_FORCE_APPLIED_AT = "iptv_remote_subs_force_applied_at"
    const val KEY_REMOTE_SUBTITLES_URL = "iptv_remote_subtitles_url"
    const val KEY_REMOTE_TV_PREFERENCES_URL = "iptv_remote_tv_preferences_url"
    const val KEY_REMOTE_VERSIONS_URL = "iptv_remote_versions_url"

    /**
     * A val, not a const, because const val allows only primitives and String; the list holds
     * three entries in the order given.
     */
    val DEFAULT_ADDRESSES: List<String> = listOf(
        "http://tv-one.example",
        "http://tv-two.example",
        "http://tv-three.example"
    )
}
