package s

typealias t_2 = androidx.biometric.BiometricPrompt
