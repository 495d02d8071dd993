/*
 * Turns a received push message into a PushNotification, or null when the message has no message
 * id or no "aps" entry. The aps string picks the kind. Content-available pushes are decrypted with
 * the nonce and data entries to find a user id. Alert pushes are parsed from aps and may carry an
 * encrypted detail decoded with the same cipher, and badge pushes yield a count. Malformed or
 * unknown pushes end in UnsupportedOperationException from throwUnsupportedType, while a failed
 * alert decryption is logged and falls back to the summary text.
 */
package app.notification

import app.network.AppLogger
import app.network.InvalidPushPayload
import app.network.LogLevel
import app.network.PushDecryptionFailure
import app.network.SecretBoxCipher
import app.network.UnexpectedError
import app.usecase.Predicate
import com.syredor.app.data.domain.notifications.BadgeCount
import com.syredor.app.data.domain.notifications.PushNotification
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.app.data.domain.notifications.PushSummaryAlert
import com.syredor.app.domain.notifications.usecase.ContentAvailableUserId
import com.syredor.app.domain.notifications.usecase.ConvertPushNotificationUseCase_ContentAvailableUserIdJsonAdapter
import com.syredor.jmap.models.core.UserId
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import util.Extensions

class ConvertPushNotificationUseCase(
    private val cryptographyManager: SecretBoxCipher,
    private val moshi: Moshi,
) : Predicate<ConvertPushMessageParams> {
    /**
     * Each adapter is built on first use only, so a push of one kind never builds the adapters for
     * the other kinds.
     */
    private val summaryAlertAdapter by lazy {
        moshi.adapter(PushSummaryAlert::class.java)
    }
    private val badgeAdapter by lazy { moshi.adapter(BadgeCount::class.java) }
    private val contentAvailableAdapter: JsonAdapter<ContentAvailableUserId> by lazy {
        ConvertPushNotificationUseCase_ContentAvailableUserIdJsonAdapter(moshi)
    }

    /**
     * Returns Nothing, so after a null check that ends in this call Kotlin smart-casts the checked
     * values to non-null, which the branches below rely on.
     */
    fun throwUnsupportedType(
        descriptor: String,
    ): Nothing = throw UnsupportedOperationException(
        "Notification type not supported: $descriptor",
    )

    override fun invoke(input: ConvertPushMessageParams): PushNotification? {
        return convert(params = input)
    }

    fun convert(
        params: ConvertPushMessageParams,
    ): PushNotification? {
        val payload = params.payload
        val info = params.info
        val messageId = params.messageId
        val loggingTag = Extensions.logTag(this)

        AppLogger.logInfo(loggingTag, "FCM Message received. Payload: $payload")

        return when {
            // Both a message id and an aps entry are required. Anything else falls to the final
            // branch, which returns null instead of throwing.
            messageId != null && payload["aps"] != null -> {
                val aps = payload["aps"]!!

                // These are plain substring tests taken in order. An aps string holding both
                // "content-available" and "alert" is treated as content-available, and "badge" is
                // reached only when neither of those appears.
                when {
                    aps.contains("content-available") -> {
                        val nonce = payload["nonce"]
                        val encrypted = payload["data"]

                        when {
                            // The nonce and the data entries must both be present, otherwise the
                            // push is rejected by throwing.
                            nonce == null || encrypted == null -> {
                                throwUnsupportedType("Content available without data")
                            }
                        }

                        // Decryption and JSON errors are not caught in this branch and propagate
                        // to the caller.
                        val decrypted = cryptographyManager.decrypt(
                            cipher = encrypted,
                            nonce = nonce,
                        )
                        val contentAvailableJson = contentAvailableAdapter.fromJson(decrypted)

                        when {
                            contentAvailableJson == null -> {
                                throwUnsupportedType("Bad content available push")
                            }
                        }

                        PushNotification.ContentAvailable(
                            userId = UserId(contentAvailableJson.userId),
                        )
                    }

                    aps.contains("alert") -> {
                        // The summary alert is parsed from the aps string itself, not from the
                        // encrypted data, and a null parse result is rejected.
                        val summaryAlert = summaryAlertAdapter.fromJson(aps)

                        when {
                            summaryAlert == null -> {
                                throwUnsupportedType("Bad alert push($aps)")
                            }
                        }

                        val pushNotificationAlert = summaryAlert.alert
                        val nonce = payload["nonce"]
                        val encrypted = payload["data"]

                        // The detailed alert is decoded only when both data and nonce exist. If
                        // either is missing, the result still carries the summary alert but no
                        // detailed notification.
                        val decryptedNotificationAlert = if (encrypted != null && nonce != null) {
                            var decrypted: String? = null
                            runCatching {
                                AppLogger.logInfo(
                                    loggingTag,
                                    "Received valid data. Attempting to decrypt...",
                                )

                                val decryptedText = cryptographyManager.decrypt(
                                    cipher = encrypted,
                                    nonce = nonce,
                                )
                                // Kept outside the lambda so the failure handler can log the
                                // plaintext when decryption worked but parsing failed. It stays
                                // null if decrypt itself threw.
                                decrypted = decryptedText

                                // If the decrypted text is the JSON literal null, fromJson returns
                                // null and the alert carries no detailed notification.
                                moshi.adapter(
                                    PushNotificationAlert::class.java,
                                ).fromJson(decryptedText)
                            }.getOrElse { throwable ->
                                throwable.message?.takeIf {
                                    // The extra INFO event is logged only for this exact Moshi
                                    // error, where the accountId of the first array element
                                    // arrived as an object rather than a string.
                                    it.contains("Expected a string but was BEGIN_OBJECT at path $[0].accountId")
                                }?.let {
                                    AppLogger.logEvent(
                                        UnexpectedError("accountId is not string: ${decrypted?.trim()}"),
                                        LogLevel.INFO,
                                        loggingTag,
                                        null,
                                    )
                                }

                                // Every failure, matched above or not, is then reported as
                                // PushDecryptionFailure with the original throwable.
                                AppLogger.logException(
                                    PushDecryptionFailure,
                                    loggingTag,
                                    throwable,
                                )

                                // The fallback keeps the push displayable by wrapping the
                                // unencrypted summary alert.
                                PushNotificationAlert.EncryptedAlert(
                                    message = pushNotificationAlert,
                                )
                            }
                        } else {
                            AppLogger.logInfo(
                                loggingTag,
                                "Received push with missing data",
                            )

                            null
                        }

                        PushNotification.Alert(
                            payload = payload,
                            message = summaryAlert.alert,
                            notification = decryptedNotificationAlert,
                            messageId = messageId,
                        )
                    }

                    aps.contains("badge") -> {
                        // Parsed from the aps string. A null result throws rather than producing a
                        // default count.
                        val badgeCountJson = badgeAdapter.fromJson(aps)

                        when {
                            badgeCountJson == null -> {
                                throwUnsupportedType("Bad badge push($aps)")
                            }
                        }

                        PushNotification.Badge(
                            count = badgeCountJson.badge,
                        )
                    }

                    else -> {
                        // An aps string with none of the three keys is rejected, not ignored.
                        throwUnsupportedType("Unknown push type($aps)")
                    }
                }
            }

            else -> {
                // Invalid payloads are logged together with the info map rather than thrown, and
                // the method returns null.
                AppLogger.logErrorWithExtras(
                    InvalidPushPayload,
                    info,
                    loggingTag,
                    UnsupportedOperationException("Invalid payload"),
                )

                null
            }
        }
    }
}
