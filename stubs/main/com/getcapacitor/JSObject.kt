// Stand-in for Capacitor's JSObject: a JSONObject whose put() chains as JSObject.
package com.getcapacitor

import org.json.JSONObject

open class JSObject : JSONObject {
    constructor() : super()
    constructor(json: String) : super(json)

    override fun put(name: String, value: Boolean): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Int): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Long): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Double): JSObject = apply { super.put(name, value) }
    override fun put(name: String, value: Any?): JSObject = apply { super.put(name, value) }
}

/** Stand-in for Capacitor's JSArray. */
class JSArray(json: String) : org.json.JSONArray(json)
