/*
 * Picks one of four unrelated suspend bodies by stageIndex, and each body reads param as a
 * different type.
 */
package app.background

import androidx.lifecycle.MutableLiveData
import app.coroutine.CachedVersion
import app.network2.PreferenceDefaults
import app.settings.AppSettings
import app.storage.json.JsonResponse
import com.syredor.app.R
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream

/** Coroutine body whose work is chosen by [stageIndex]. */
class SquishStageLambda(
    private val param: Any?,
    private val stageIndex: Int
) : suspend (Any?) -> Any? {

    override suspend fun invoke(argument: Any?): Any? {
        when (stageIndex) {
            0 -> {
                // Posts the summed original sizes to the owner's third live data, which
                // totalSizeData exposes; when files is null it posts 0L.
                val owner = param as NotificationDependencies
                (owner.third.value as MutableLiveData<Any?>).postValue(
                    owner.files?.map { it.original.size() }?.sum() ?: 0L
                )
                return Unit
            }

            // True for any argument that is not a CachedVersion, including null.
            1 -> return argument !is CachedVersion

            // Gunzips each response's email content and decodes it as UTF-8; responses with no
            // email or no content are dropped, so the result can be shorter than the input.
            2 -> return (param as List<JsonResponse>).mapNotNull { response ->
                response.email?.content?.let { compressedData ->
                    val charset = StandardCharsets.UTF_8
                    val input = ByteArrayInputStream(compressedData)
                    val output = ByteArrayOutputStream()
                    // use closes the gzip stream after copying; corrupt gzip data throws and ends
                    // the whole mapping.
                    GZIPInputStream(input).use { it.copyTo(output) }
                    String(output.toByteArray(), charset)
                }
            }

            3 -> {
                // Passes the settings' context, the "device_settings" name and four XML resources
                // to setDefaultValues.
                PreferenceDefaults.setDefaultValues(
                    (param as AppSettings).context,
                    "device_settings",
                    R.xml.reading_settings,
                    R.xml.security_settings,
                    R.xml.device_settings,
                    R.xml.advanced_settings
                )
                return Unit
            }
        }
        // Any stageIndex outside 0 to 3 falls through to -1L.
        return -1L
    }
}
