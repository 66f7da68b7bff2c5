package com.callalor.tv.erictvinstaller.iptv.remote

internal fun staleRemoteDeletionDecision(
    deletedFlagSet: Boolean,
    remotePackageExists: Boolean,
): StaleRemoteDeletionDecision = when {
    // Lift only when the deletion flag is set but the remote package still exists.
    deletedFlagSet && remotePackageExists -> StaleRemoteDeletionDecision.LIFT
    else -> StaleRemoteDeletionDecision.NONE
}
