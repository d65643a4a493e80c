// Stand-in for Capacitor's Plugin base class: what the bridge gives a plugin and how it talks to JS.
package com.getcapacitor

import android.app.Activity
import android.content.Context
import org.json.JSONObject

open class Plugin {
    lateinit var bridge: Bridge
    val context: Context get() = bridge.activity
    val activity: Activity? get() = bridge.activity
    /** This plugin's entry of the app's Capacitor config (plugins.<name>). */
    val config: PluginConfig get() = PluginConfig(bridge.pluginConfig(this))

    private val listeners = HashMap<String, MutableList<(JSObject) -> Unit>>()

    open fun load() {}
    open fun handleOnResume() {}
    open fun handleOnPause() {}
    open fun handleOnDestroy() {}

    /** What JS's addListener(event, cb) does. */
    fun addListener(event: String, listener: (JSObject) -> Unit) {
        // Takes a Kotlin callback here; in Capacitor, addListener is a plugin method that JS calls
        // with a PluginCall.
        listeners.getOrPut(event) { ArrayList() } += listener
    }

    protected fun notifyListeners(event: String, data: JSObject) {
        listeners[event]?.toList()?.forEach { it(data) }
    }
}

class PluginConfig(private val json: JSONObject) {
    fun getString(key: String, defaultValue: String): String = json.optString(key, defaultValue)
}
