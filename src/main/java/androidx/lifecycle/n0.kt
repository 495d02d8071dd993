package androidx.lifecycle

import app.background.ServiceFactory

/**
 * A value built on first use for its owner, chosen by kind: 2 is the libsodium holder of a
 * SecretBoxCipher.
 */
class n0(private val owner: Any?, private val kind: Int) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        1 -> com.syredor.jmap.models.core.UserId(
            (owner as androidx.fragment.app.Fragment).requireArguments().getString("EXTRA_USER_ID")
                ?: throw IllegalArgumentException("Must have EXTRA_USER_ID"),
        )
        2 -> ServiceFactory(6).invoke()
        else -> throw IllegalArgumentException("Unknown kind: $kind")
    }
}
