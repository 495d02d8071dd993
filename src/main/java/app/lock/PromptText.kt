package app.lock

/**
 * negativeButton is shown only when device credential is not allowed; description defaults to
 * empty.
 */
data class PromptText(
    val title: String,
    val description: String = "",
    val negativeButton: String,
) {
    /** The prompt's text alone: it serves as the title, which the prompt requires. */
    constructor(description: String, negativeButtonText: String) : this(description, "", negativeButtonText)

    val subTitle: String get() = description
    val neutral: String get() = negativeButton
    val cancel: String get() = negativeButton
}
