/*
 * Carries a push's payload, extra info map and optional message id into the converter.
 */
package app.notification

data class ConvertPushMessageParams(
    val payload:Map<String, String>,
    val info:Map<String, String>,
    val messageId:String?,
)
