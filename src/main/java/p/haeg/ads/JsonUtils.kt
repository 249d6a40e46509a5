/*
 * Helpers for searching nested org.json trees, URL-decoding strings and running code whose
 * failures are logged instead of thrown. Both searches walk an object depth-first and stop at the
 * first match. They descend into nested objects and into objects held in arrays. findValue returns
 * the matched value, while findObjectWithKey returns the object that holds the key. The exception
 * handler, placed in a coroutine context, discards uncaught exceptions.
 */
package p.haeg.ads

import kotlinx.coroutines.CoroutineExceptionHandler
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLDecoder
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

val exceptionHandler: CoroutineExceptionHandler = object : AbstractCoroutineContextElement(CoroutineExceptionHandler.Key),
    CoroutineExceptionHandler {
    override fun handleException(context: CoroutineContext, exception: Throwable) {
        //Ignore
    }
}

fun <T> findValue(obj: JSONObject?, targetKey: String): T? {
    if (obj == null || targetKey.isEmpty()) return null

    // A key mapped to JSON null yields JSONObject.NULL, which is non-null, so it is returned
    // rather than searched past.
    val value = obj.takeIf { obj.has(targetKey) }?.get(targetKey)
    if (value != null) {
        return value as T?
    }

    val iter = obj.keys()
    while (iter.hasNext()) {
        val objVal = obj.get(iter.next())

        if (objVal is JSONObject) {
            findValue<T?>(objVal, targetKey)?.let { return it }
        }

        if (objVal is JSONArray) {
            for (i in 0 until objVal.length()) {
                val element = objVal[i]
                if (element is JSONObject) {
                    findValue<T?>(element, targetKey)?.let { return it }
                }
            }
        }
    }
    return null
}

fun singletonList(value: String): List<String> {
    return kotlin.collections.listOf(value)
}

fun listOf(vararg listOfStrings: String): List<String> {
     return kotlin.collections.listOf(*listOfStrings)
}

fun JSONObject?.findObjectWithKey(key: String?): JSONObject? {
    if (this == null || key == null) return null
    // Returns the object that holds the key, not the key's value.
    if (has(key)) return this

    for (value in keys()) {
        when (val nextVal = opt(value)) {
            is JSONObject -> {
                nextVal.findObjectWithKey(key)?.let { return it }
            }
            is JSONArray -> {
                for (i in 0 until nextVal.length()) {
                    val element = nextVal.opt(i)
                    if (element is JSONObject) {
                        element.findObjectWithKey(key)?.let { return it }
                    }
                }
            }
        }
    }
    return null
}

fun decodeUrlSafe(s: String?): String? {
    if (s == null) return null
    if (!s.contains('%') && !s.contains('+')) return s
    return try {
        // Plus signs are escaped first so URLDecoder keeps them as literal '+' instead of turning
        // them into spaces, e.g. "a+b%20c" becomes "a%2Bb%20c" and decodes to "a+b c".
        URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    } catch (e: Exception) {
        e.log()
        s
    }
}

// Runs the block; a failure is logged and turned into null.
fun <R> runCatchingSafe(block: () -> R): R? {
    val result = runCatching { block() }
    if (result.isFailure) {
        result.exceptionOrNull()?.let { it.log() }
    }
    return result.getOrNull()
}
