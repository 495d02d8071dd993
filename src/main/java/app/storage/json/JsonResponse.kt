/*
 * Holds one stored response row: the request and user ids, the request text, an optional email
 * attachment and a creation timestamp. Equality and hashing cover all five fields, and the email
 * comparison relies on the content-based equals of EmailContent.
 */
package app.storage.json

class JsonResponse(
    val requestId: String,
    val userId: String,
    val request: String,
    val email: EmailContent?,
    val dateCreated: Long
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is JsonResponse) return false

        if (this.requestId != other.requestId) return false
        if (this.userId != other.userId) return false
        if (this.request != other.request) return false
        if (this.email != other.email) return false
        if (this.dateCreated != other.dateCreated) return false

        return true
    }

    override fun hashCode(): Int {
        var result = requestId.hashCode()
        result = 31 * result + userId.hashCode()
        result = 31 * result + request.hashCode()
        // A null email adds 0 to the hash. This agrees with equals, where two null emails compare
        // equal.
        result = 31 * result + (email?.hashCode() ?: 0)
        result = 31 * result + dateCreated.hashCode()
        return result
    }

    override fun toString(): String {
        return "JSONResponse(" +
                "requestId=" + requestId +
                ", userId=" + userId +
                ", request=" + request +
                ", email=" + email +
                ", dateCreated=" + dateCreated +
                ")"
    }
}
