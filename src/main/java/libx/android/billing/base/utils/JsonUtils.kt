/*
 * Reads typed values from a JSONObject that may be null, returning a default when the object or
 * key is missing. It also builds lists by running a converter over items and dropping null
 * results. The functions at the end expose the same reads with the object as the first argument,
 * each under its own JVM name.
 */
package libx.android.billing.base.utils

import org.json.JSONArray
import org.json.JSONObject

/**
 * The default is used only when the object is null or lacks the key. A present value that org.json
 * cannot turn into an Int still throws JSONException.
 */
fun JSONObject?.safeGet(key: String, defaultValue: Int = 0) = if (null == this || !this.has(key)) defaultValue else this.getInt(key)
fun JSONObject?.safeGet(key: String, defaultValue: Long = 0) = if (null == this || !this.has(key)) defaultValue else this.getLong(key)
fun JSONObject?.safeGet(key: String, defaultValue: String = "") = if (null == this || !this.has(key)) defaultValue else this.getString(key)
/**
 * Reads the value as a double and narrows it, so Float precision limits apply.
 */
fun JSONObject?.safeGet(key: String, defaultValue: Float = 0f) = if (null == this || !this.has(key)) defaultValue else this.getDouble(key).toFloat()
fun JSONObject?.safeGet(key: String, defaultValue: Double = 0.0) = if (null == this || !this.has(key)) defaultValue else this.getDouble(key)
/**
 * Also returns null when the key holds something other than an object, because the safe cast
 * fails.
 */
fun JSONObject?.safeGetObject(key: String) = if (null == this || !this.has(key)) null else this.get(key) as? JSONObject
fun JSONObject?.safeGetArray(key: String) = if (null == this || !this.has(key)) null else this.get(key) as? JSONArray

fun <PbType, BeanType> convertList(pbList: List<PbType>, converter: (PbType) -> BeanType?): List<BeanType> {
    val beanList = mutableListOf<BeanType>()
    for (item in pbList) {
        // A null from the converter skips the item, so the output can be shorter than the input:
        // [a, b, c] with b converting to null gives [a', c'].
        beanList.add(converter(item) ?: continue)
    }

    return beanList
}

fun <BeanType> JSONObject.safeGetList(key: String, cvt: (JSONObject) -> BeanType?): List<BeanType> {
    val result = mutableListOf<BeanType>()
    this.safeGetArray(key)?.apply {
        for (i in 0 until length()) {
            // Each element is converted inside its own try block. A failing element, for example
            // one that is not an object, is logged and skipped, and the rest still convert. A
            // missing key yields an empty list.
            try {
                ((this.getJSONObject(i) ?: continue)
                        .run(cvt) ?: continue)
                        .apply(result::add)
            } catch (ex: Throwable) {
                ex.printStackTrace()
            }
        }
    }

    return result
}

/**
 * The same reads with the object first, as Converter calls them.
 */
@JvmName("safeGetInt")
fun safeGet(json: JSONObject?, key: String, defaultValue: Int) = json.safeGet(key, defaultValue)
/**
 * Each wrapper only forwards to the matching extension.
 */
@JvmName("safeGetLong")
fun safeGet(json: JSONObject?, key: String, defaultValue: Long) = json.safeGet(key, defaultValue)
@JvmName("safeGetString")
fun safeGet(json: JSONObject?, key: String, defaultValue: String) = json.safeGet(key, defaultValue)
@JvmName("safeGetDouble")
fun safeGet(json: JSONObject?, key: String, defaultValue: Double) = json.safeGet(key, defaultValue)
@JvmName("safeGetArrayOf")
fun safeGetArray(json: JSONObject?, key: String) = json.safeGetArray(key)
