/*
 * Preference file name, keys and an endpoint URL; the file name and the enabled and running keys
 * match DnsConnectionDetector's private strings, so both read the same entries.
 */
package com.callalor.tv.erictvinstaller

/**
 * Clés de préférences partagées de l'installer DNS.
 */
object DnsInstallerContract {
    const val PREFS_INSTALLER = "erictv_installer"
    const val KEY_DNS_PROVIDER = "dns_provider"
    const val KEY_DNS_ENABLED = "dns_enabled"
    const val KEY_DNS_RUNNING = "dns_running"
    const val KEY_DNS_ONBOARDED = "dns_onboarded"

    const val PUBLIC_GLOBAL_URL = "https://dns-admin.example/iptv-admin/api/public-global.php"
}
