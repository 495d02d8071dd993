/*
 * Groups the argument shapes that Moshi decodes from JSON, each nested under a class named for one
 * action. Every data class carries @JsonClass, so Moshi generates its adapter. Nullable fields
 * accept a missing or null value, and fields with defaults fall back to them when absent. Every
 * other field must be present and non-null, or decoding fails.
 */
package com.syredor.app.ui.webview.javascript

import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.email.EmailId
import com.syredor.jmap.models.email.ThreadId
import com.squareup.moshi.JsonClass

class Action {

    @JsonClass(generateAdapter = true)
    data class EmptyArgs(
        val dummy: String? = null
    )

    class DidExternalLogin {

        @JsonClass(generateAdapter = true)
        data class Args(
            val path: String?,
            val params: Map<String, String?>?
        )
    }

    class FileDidError {
        @JsonClass(generateAdapter = true)
        data class Args(
            val appFileId: String,
            val type: String
        )
    }

    class FileDidFinish {
        @JsonClass(generateAdapter = true)
        data class Args(
            val appFileId: String,
            val status: Int,
            val body: String
        )
    }

    class FileDidProgress {
        @JsonClass(generateAdapter = true)
        data class Args(
            val appFileId: String,
            val loaded: Long,
            val total: Long
        )
    }

    class GoMessage {

        @JsonClass(generateAdapter = true)
        data class Args(
            val accountId: AccountId,
            val emailId: EmailId,
            val threadId: ThreadId?,
            val mailboxIds: Map<String, Boolean>
        )
    }

    class GoReply {
        @JsonClass(generateAdapter = true)
        data class Args(
            val accountId: AccountId,
            val emailId: EmailId
        )
    }

    class InsertImagesFromFiles {

        @JsonClass(generateAdapter = true)
        data class Args(
            val entries: Array<Entry>
        ) {
            // Arrays are compared by content rather than by reference
            override fun equals(other: Any?): Boolean {
                if (this === other) return true
                if (javaClass != other?.javaClass) return false
                other as Args
                return entries.contentEquals(other.entries)
            }

            /**
             * Hashes the array contents, so two Args that are equal under equals also share a hash
             * code.
             */
            override fun hashCode(): Int = entries.contentHashCode()
        }

        @JsonClass(generateAdapter = true)
        data class Entry(
            val data: String,
            val fileName: String,
            val mimeType: String
        )
    }

    class KeyboardDidShow {
        @JsonClass(generateAdapter = true)
        data class Args(
            val height: Float,
            val statusBarHeight: Int,
            val rotation: Int
        )
    }

    class SetAppStorage {
        /**
         * isAppStorage becomes true when the JSON omits it, while quota, usage and usageDetails
         * are required.
         */
        @JsonClass(generateAdapter = true)
        data class Args(
            val quota: Long,
            val usage: Long,
            val usageDetails: UsageDetails,

            val isAppStorage: Boolean = true
        ) {

            @JsonClass(generateAdapter = true)
            data class UsageDetails(
                val systemFree: Long
            )
        }
    }

    class SetSafeArea {

        /**
         * All four insets are kept as strings instead of being parsed into numbers.
         */
        @JsonClass(generateAdapter = true)
        data class Args(
            val safeAreaInsetTop: String,
            val safeAreaInsetRight: String,
            val safeAreaInsetBottom: String,
            val safeAreaInsetLeft: String
        )
    }
}
