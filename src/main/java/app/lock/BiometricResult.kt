package app.lock

/**
 * Outcome of one unlock or enrolment attempt; its name travels to AuthenticateActivity as
 * "extra_reason".
 */
enum class BiometricResult {
    SUCCEEDED,
    CANCELLED,
    AUTHENTICATION_FAILED,
    BIOMETRICS_MODIFIED,
    BIOMETRICS_REMOVED,
    BIOMETRICS_LOCKED,
    BIOMETRIC_UNKNOWN_ERROR,
    INSECURE_DEVICE_MISSING_SCREEN_LOCK_SETTING,
    ERROR_BIOMETRICS_CHANGED,
}
