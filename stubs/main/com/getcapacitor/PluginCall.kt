// Stand-in for Capacitor's PluginCall: the arguments of one call from JS and its answer.
package com.getcapacitor

/** [result] receives (data, null) on resolve and (null, message) on reject. */
class PluginCall(val methodName: String, val data: JSObject, private val result: (JSObject?, String?) -> Unit) {
    /**
     * Non-string values come back as text here; Capacitor's getString gives null for them.
     */
    fun getString(name: String): String? = if (data.isNull(name)) null else data.optString(name)
    fun getBoolean(name: String, defaultValue: Boolean?): Boolean? = if (data.has(name)) data.optBoolean(name) else defaultValue
    fun getInt(name: String): Int? = if (data.isNull(name)) null else data.optInt(name)
    fun getDouble(name: String): Double? = if (data.isNull(name)) null else data.optDouble(name)
    fun getArray(name: String): JSArray? = data.optJSONArray(name)?.let { JSArray(it.toString()) }
    fun getObject(name: String): JSObject? = data.optJSONObject(name)?.let { JSObject(it.toString()) }

    fun resolve() = result(JSObject(), null)
    fun resolve(data: JSObject) = result(data, null)
    fun reject(message: String) = result(null, message)
}
