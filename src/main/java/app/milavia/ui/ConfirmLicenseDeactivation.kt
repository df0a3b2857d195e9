package app.milavia.ui

/**
 * Thin wrapper: deactivates [licenseCode] for [deviceId] and returns the result of
 * [deactivateLicense].
 */
internal fun confirmLicenseDeactivation(licenseCode: String, deviceId: String): Boolean {
    // Returns deactivateLicense's result unchanged, with no checks on either argument.
    return deactivateLicense(licenseCode, deviceId)
}
