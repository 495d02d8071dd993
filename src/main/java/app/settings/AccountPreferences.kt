package app.settings

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import app.prefs.StringPref
import com.syredor.jmap.models.core.AccountId
import com.syredor.jmap.models.core.Credentials
import com.syredor.jmap.models.core.UserId

/**
 * One user's session: the remembered page, the credentials and the push signing key, in their own
 * preferences file (not backed up).
 */
class AccountPreferences(context: Context, userId: UserId) :
    SharedPreferences by context.getSharedPreferences("account_session_${userId.rawValue}", Context.MODE_PRIVATE) {

    var credentials: Credentials
        get() = Credentials.createCredentials(
            getString("accountId", null)?.let { AccountId(it) },
            getString("uParam", null)?.let { UserId(it) },
            getString("cookies", null),
            getString("sessionToken", null),
        )
        set(value) = edit {
            if (value is Credentials.Authenticated) {
                putString("accountId", value.accountId.rawValue)
                putString("uParam", value.uParam.rawValue)
                putString("cookies", value.cookies)
                putString("sessionToken", value.sessionToken)
            } else {
                remove("accountId")
                remove("uParam")
                remove("cookies")
                remove("sessionToken")
            }
        }

    fun credentials(): Credentials = credentials

    fun currentCredentials(): Credentials = credentials

    var signingKey by StringPref(this, "signingKey")
    var signingId by StringPref(this, "signingId")
    var lastPushInfo by StringPref(this, "lastPushInfo")
}
