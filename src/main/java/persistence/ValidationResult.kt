package persistence

/** Whether the schema on disk matches the expected one; the message tells the difference. */
class ValidationResult(@JvmField val isValid: Boolean, @JvmField val expectedFoundMsg: String?)
