package com.syredor.app.application.receivers

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.util.Base64
import app.background.ServiceFactory
import app.network.SecretBoxCipher
import app.sodium.SodiumHolder
import com.google.firebase.messaging.RemoteMessage
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Encrypts [json] as the server does, with the key the app hands out (secretbox): the push's data and nonce. */
fun sealedPush(context: Context, json: String): Map<String, String> {
    val key = Base64.decode(SecretBoxCipher(context).getOrCreateKey(), Base64.DEFAULT)
    val nonce = ByteArray(24) { it.toByte() }
    val message = json.toByteArray()
    val box = ByteArray(message.size + 16)
    (ServiceFactory(6).invoke() as SodiumHolder).nativeSodium.crypto_secretbox_easy(box, message, message.size.toLong(), nonce, key)
    return mapOf("data" to Base64.encodeToString(box, Base64.NO_WRAP), "nonce" to Base64.encodeToString(nonce, Base64.NO_WRAP))
}

/** Hands the running app's messaging service a push with [data], as Firebase does, and runs the main looper. */
fun deliverPush(data: Map<String, String>) {
    Robolectric.setupService(FcmListenerService::class.java).onMessageReceived(RemoteMessage(Bundle().apply {
        putString("google.message_id", "m1")
        data.forEach { (key, value) -> putString(key, value) }
    }))
    shadowOf(Looper.getMainLooper()).idle()
}
