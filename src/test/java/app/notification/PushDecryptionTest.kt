/*
 * Turns push data maps into PushNotification values with ConvertPushNotificationUseCase and
 * SecretBoxCipher. seal() encrypts payloads with libsodium's secretbox, using the key the cipher
 * hands out. The "aps" entry selects the kind of result: alert, content-available or badge. The
 * sealed "data", opened with its "nonce", supplies the user and email details.
 */
package app.notification

import android.util.Base64
import app.background.ServiceFactory
import app.network.SecretBoxCipher
import app.sodium.SodiumHolder
import com.syredor.app.application.SyredorApplication
import com.syredor.app.data.domain.notifications.PushNotification
import com.syredor.app.data.domain.notifications.PushNotificationAlert
import com.syredor.jmap.models.core.UserId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rules: decoding and decrypting push payloads with the app's secretbox key (libsodium). */
@RunWith(RobolectricTestRunner::class)
class PushDecryptionTest {
    private val app = RuntimeEnvironment.getApplication() as SyredorApplication
    private val cipher = SecretBoxCipher(app)
    private val convert = ConvertPushNotificationUseCase(cipher, app.component().moshiProvider.get())

    /** Encrypts as the server does: secretbox with the key the app hands out. */
    private fun seal(json: String): Map<String, String> {
        val key = Base64.decode(cipher.getOrCreateKey(), Base64.DEFAULT)
        // A fixed 24-byte nonce, secretbox's nonce length, counting up from 0, keeps the sealed
        // output the same on every run.
        val nonce = ByteArray(24) { it.toByte() }
        val message = json.toByteArray()
        // The output is the message plus secretbox's 16-byte authentication tag.
        val sealed = ByteArray(message.size + 16)
        (ServiceFactory(6).invoke() as SodiumHolder).nativeSodium
            .crypto_secretbox_easy(sealed, message, message.size.toLong(), nonce, key)
        return mapOf("data" to Base64.encodeToString(sealed, Base64.NO_WRAP), "nonce" to Base64.encodeToString(nonce, Base64.NO_WRAP))
    }

    private fun push(data: Map<String, String>) = convert.convert(ConvertPushMessageParams(data, emptyMap(), "m1"))

    /**
     * ${'$'} writes a literal dollar sign inside the raw string, giving the key "$seen".
     */
    private val email = """{"userId":"u1","alert":{"@type":"EmailDelivery","from":"Ann","subject":"Hi","preview":"Hello",
        "accountId":"a1","emailId":"e1","threadId":"t1","mailboxIds":{"inbox":true},"keywords":{"${'$'}seen":false}}}"""

    @Test
    fun alertIsDecryptedIntoAnEmailAlert() {
        val alert = push(seal(email) + ("aps" to """{"alert":{"title":"New mail"}}""")) as PushNotification.Alert
        val details = alert.notification as PushNotificationAlert.EmailAlert
        assertEquals(UserId("u1"), details.userId)
        assertEquals("Hi", details.email.subject)
        assertEquals("New mail", alert.message.title)
    }

    @Test
    fun undecryptableAlertKeepsOnlyTheSummary() {
        val sealed = seal(email)
        // The first base64 character is swapped between A and B. This changes the first sealed
        // byte, which is part of the authentication tag, so opening fails; the later "data" entry
        // in the map replaces the sealed one.
        val tampered = sealed + ("data" to sealed.getValue("data").let { (if (it[0] == 'A') "B" else "A") + it.drop(1) }) + ("aps" to """{"alert":{"title":"New mail"}}""")
        val alert = push(tampered) as PushNotification.Alert
        // A payload that fails to decrypt still yields an alert, with an EncryptedAlert in place
        // of the email details.
        assertTrue(alert.notification is PushNotificationAlert.EncryptedAlert)
    }

    @Test
    fun contentAvailableCarriesTheDecryptedUser() {
        val result = push(seal("""{"userId":"u7"}""") + ("aps" to """{"content-available":1}"""))
        assertEquals(PushNotification.ContentAvailable(UserId("u7")), result)
    }

    @Test
    fun payloadWithoutApsIsDropped() {
        // Without "aps" the result is null even when data is present; "aps" with only a badge
        // yields Badge(3) without any sealed data.
        assertNull(push(mapOf("data" to "x")))
        assertEquals(PushNotification.Badge(3), push(mapOf("aps" to """{"badge":3}""")))
    }
}
