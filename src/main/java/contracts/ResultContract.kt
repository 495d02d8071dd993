package contracts

import android.content.Context
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

/**
 * The screens' activity-result contracts, by mode: 0 picks several documents (MIME types in, the
 * chosen URIs out), 2 asks for a permission (its name in, granted out), any other starts an
 * activity for its result (an intent in, the ActivityResult out).
 */
class ResultContract(private val mode: Int) : ActivityResultContract<Any?, Any>() {
    @Suppress("UNCHECKED_CAST")
    private val delegate: ActivityResultContract<Any?, Any> = when (mode) {
        0 -> ActivityResultContracts.OpenMultipleDocuments()
        2 -> ActivityResultContracts.RequestPermission()
        else -> ActivityResultContracts.StartActivityForResult()
    } as ActivityResultContract<Any?, Any>

    override fun createIntent(context: Context, input: Any?): Intent = delegate.createIntent(context, input)

    override fun parseResult(resultCode: Int, intent: Intent?): Any = delegate.parseResult(resultCode, intent)
}
