/*
 * Builds generic types such as List<String> through Moshi's Types, so Moshi can be asked for
 * adapters of them.
 */
package app.json

import com.squareup.moshi.Types
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type

object TypeUtils {
    @JvmStatic
    fun parameterizedType(rawType: Type, vararg typeArguments: Type): ParameterizedType =
        Types.newParameterizedType(rawType, *typeArguments)

    /**
     * Gives the same result as parameterizedType, since both pass the same arguments to
     * Types.newParameterizedType.
     */
    @JvmStatic
    fun newParameterizedType(rawType: Type, vararg typeArguments: Type): ParameterizedType =
        Types.newParameterizedType(rawType, *typeArguments)
}
