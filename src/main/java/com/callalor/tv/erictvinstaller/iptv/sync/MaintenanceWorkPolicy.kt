package com.callalor.tv.erictvinstaller.iptv.sync

/**
 * Profils de charge de la maintenance non interactive (XMLTV et commit du catalogue),
 * selon qu'une lecture est en cours et que l'appareil est contraint ou non.
 */
object MaintenanceWorkPolicy {
    private val normalXmltv =
        MaintenanceWorkProfile(40, 12L, 500, 12000L)

    private val constrainedXmltv =
        MaintenanceWorkProfile(20, 16L, 250, 12000L)

    private val normalCatalog =
        MaintenanceWorkProfile(1, 12L, 500, 12000L)

    private val constrainedCatalog =
        MaintenanceWorkProfile(1, 20L, 250, 12000L)

    // Sans lecture en cours : aucune pause.
    private val idleXmltv =
        MaintenanceWorkProfile(500, 0L, 2000, 0L)

    /**
     * Catalog profiles keep 1 as the first value in every case, unlike XMLTV.
     */
    private val idleCatalog =
        MaintenanceWorkProfile(1, 0L, 2000, 0L)

    internal fun profile(workload: MaintenanceWorkload, playbackActive: Boolean, constrainedDevice: Boolean): MaintenanceWorkProfile {
        // Playback is checked before device constraint, so an idle constrained device still gets
        // the idle profiles.
        if (!playbackActive) {
            return when (workload) {
                MaintenanceWorkload.XMLTV -> idleXmltv
                MaintenanceWorkload.CATALOG_COMMIT -> idleCatalog
            }
        }

        // Exhaustive when over the enum: a new workload fails compilation until handled here and
        // above.
        return when (workload) {
            MaintenanceWorkload.XMLTV -> if (constrainedDevice) constrainedXmltv else normalXmltv
            MaintenanceWorkload.CATALOG_COMMIT -> if (constrainedDevice) constrainedCatalog else normalCatalog
        }
    }
}
