package app.prompt

/** A screen that can show the biometric prompt: every screen's lock base. */
typealias PromptHost = app.lock2.LockScreenActivity
