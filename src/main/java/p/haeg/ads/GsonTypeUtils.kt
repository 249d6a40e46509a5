/*
 * Builds generic Gson type descriptors, such as List<Foo> from List::class.java and
 * Foo::class.java, or Map<String, Int> from a map class plus key and value classes. Each builder
 * checks the detected Gson version. Older releases use the internal type factory and newer ones
 * use TypeToken.getParameterized.
 */
package p.haeg.ads

import com.google.gson.internal.`$Gson$Types`
import com.google.gson.internal.GsonBuildConfig
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

object GsonTypeUtils {

    /**
     * Caches the VERSION value once it has been read. While it stays null, the lookup repeats on
     * every call.
     */
    private var gsonVersion: String? = null

    @JvmStatic
    fun <T, I> createParameterizedType(
        classDataStructure: Class<T>,
        valueClass: Class<I>
    ): Type {
        return if (isLegacyGson()) {
            `$Gson$Types`.newParameterizedTypeWithOwner(null, classDataStructure, valueClass)
        } else {
            TypeToken.getParameterized(classDataStructure, valueClass).type
        }
    }

    @JvmStatic
    fun <T, K, V> createKeyValueParameterizedType(
        classDataStructure: Class<T>, keyClass: Class<K>,
        valueClass: Class<V>
    ): Type {
        return if (isLegacyGson()) {
            `$Gson$Types`.newParameterizedTypeWithOwner(null, classDataStructure, keyClass, valueClass)
        } else {
            TypeToken.getParameterized(classDataStructure, keyClass, valueClass).type
        }
    }

    private fun isLegacyGson(): Boolean {
        if (gsonVersion == null) {
            ResultLookup.getStaticFieldValue(GsonBuildConfig::class.java, "VERSION")
                .also { gsonVersion = it }
        }
        // Compares the version text as strings. A missing version becomes empty, which sorts
        // before the threshold and so counts as legacy.
        return gsonVersion.orEmpty() <= "2.10.1"
    }
}
